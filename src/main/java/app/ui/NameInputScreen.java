/*
 * Blocking name-entry form with a title, a text field limited to 12, and OK and back buttons. A
 * caller invokes requestInput, which keeps running form updates until onAction sets finished: OK
 * validates the text and back cancels. Validation counts narrow characters as 1 and all others as
 * 2, rejects a small set of characters and rejects empty text. An alert shows the last failing
 * check, and the form stays open until valid input or cancel. Accepted text that differs from the
 * original gets a '\b' marker unless keepSuffix is false.
 */
package app.ui;

import ralrarex.android.form.Button;
import ralrarex.android.form.Form;
import ralrarex.android.form.FormItem;
import ralrarex.android.form.Label;
import ralrarex.android.form.TextField;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.IApplication;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.StringUtil;
import save.TextUtil;

public final class NameInputScreen extends Form
{
	/**
	 * Set on OK to the accepted text, or to null on cancel; requestInput returns it.
	 */
	public String result;

	private Dialogs uiManager;
	private boolean finished;

	/**
	 * Any of these in the entry gives error 2, and the alert lists them separated by spaces.
	 */
	private char[] invalidChars = new char[] { '/', '|', '<', '>' };

	private String fieldLabel = "名前";
	private boolean keepSuffix = true;
	private boolean trimText = false;

	private int mode;
	public String defaultText;
	private int maxLength;
	private Label titleLabel;
	private TextField editor;
	private Button okItem;
	private Button backItem;
	public String originalText;

	/**
	 * Keeps mode 2 and keepSuffix true, and adds no items to the form.
	 */
	public NameInputScreen()
	{
		mode = 2;
	}

	public NameInputScreen(String title, String text, String label)
	{
		defaultText = text;
		maxLength = 12;
		mode = 0;

		if (label != null)
			fieldLabel = label;

		keepSuffix = false;
		trimText = true;

		titleLabel = new Label(title);
		editor = new TextField(text);
		editor.inputMode = 0;
		editor.maxLength = 12;
		okItem = new Button("決定");
		backItem = new Button("戻る");
		// A snapshot of the starting text; an unchanged entry returns defaultText instead of the
		// edited text.
		originalText = editor.text;
		add(titleLabel);
		add(editor);
		add(okItem);
		add(backItem);
	}

	public final String requestInput(Dialogs uiManager)
	{
		// Polls every 100 ms until key bit 0x100000 is released before the form starts taking
		// input.
		while ((uiManager.getKeyState() & 0x100000) != 0)
		{
			try
			{
				Thread.sleep(100L);
			}
			catch (InterruptedException e) {}
		}

		this.uiManager = uiManager;
		finished = false;

		// Blocks the caller, running form updates until onAction sets finished.
		while (!finished)
		{
			update();
			IApplication.sleep(1);
		}

		return result;
	}

	@Override
	public final void onAction(FormItem item, int action)
	{
		// Only action 1 counts; any item other than okItem that sends action 1 cancels with a null
		// result.
		if (action != 1)
			return;

		if (item == okItem)
		{
			String text = editor.text.replace('\n', ' ');

			if (trimText)
				text = text.trim();

			int length = 0;

			// Half-width characters count as one, all others as two.
			for (int i = 0; i < text.length(); i++)
			{
				char c = text.charAt(i);
				boolean narrow;

				// Printable ASCII and half-width katakana (U+FF61 to U+FF9F) are narrow; "ab" plus
				// two full-width kana measures 1+1+2+2 = 6 against maxLength 12.
				if (c < 127 && c >= 32)
					narrow = true;
				else if (c > '｠' && c <= 'ﾟ')
					narrow = true;
				else
					narrow = false;

				if (narrow)
					length += 1;
				else
					length += 2;
			}

			// Later checks overwrite earlier ones, so empty text beats an invalid character, which
			// beats too long.
			int errorType = 0;

			if (length > maxLength)
				errorType = 1;

			for (int i = 0; i < invalidChars.length; i++)
			{
				if (text.indexOf(invalidChars[i]) != -1)
				{
					errorType = 2;
					break;
				}
			}

			if (text.length() == 0)
				errorType = 3;

			if (errorType == 0)
			{
				result = text;

				// A changed name gets a trailing '\b' marker.
				if (result.equals(originalText))
					result = defaultText;
				else
					result += '\b';

				// With keepSuffix false, as the titled constructor sets, the marker is removed
				// again, and so is a trailing '\b' on defaultText.
				if (!keepSuffix && result.endsWith("\b"))
					result = result.substring(0, result.length() - 1);

				finished = true;
				return;
			}

			if (errorType == 1)
			{
				int maxCount = maxLength;

				// In mode 2 on a Japanese locale the limit is halved to count full-width
				// characters, so 12 becomes 6; other modes restore maxLength.
				if (LocaleUtil.isJapanese())
					maxCount /= 2;

				String s;

				if (mode == 2)
					s = "全角<0>文字以内にして下さい";
				else
				{
					s = "<0>文字以内にして下さい";
					maxCount = maxLength;
				}

				AlertDialog dialog = new AlertDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				dialog.setMessage(StringUtil.format(TextUtil.localize(s), String.valueOf(maxCount)));
				dialog.show();
			}
			else if (errorType == 2)
			{
				AlertDialog dialog = new AlertDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				String invalidCharList = "";

				for (int i = 0; i < invalidChars.length; i++)
				{
					if (invalidCharList.length() > 0)
						invalidCharList += " ";

					invalidCharList += invalidChars[i];
				}

				String s = TextUtil.localize("システムの都合上 <0> は使えません");
				dialog.setMessage(StringUtil.format(s, invalidCharList));
				dialog.show();
			}
			else if (errorType == 3)
			{
				AlertDialog dialog = new AlertDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				String s = TextUtil.localize("<0>を入力して下さい");
				dialog.setMessage(StringUtil.format(s, fieldLabel));
				dialog.show();
			}
		}
		else
		{
			result = null;
			finished = true;
		}
	}
}
