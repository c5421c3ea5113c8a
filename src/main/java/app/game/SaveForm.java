/*
 * Shows a list of save slots and other actions, uploads the chosen data to a server, or downloads
 * a save by an entered code and installs it. `mode` selects the phase: 0 is the list, 1 is upload
 * and 2 is download. `update` starts `run` on a worker thread and polls it each frame. While
 * `worker` is non-null the transfer is still running; after that, `finished` tells success from
 * failure. The two threads share `chunks`, `chunkCount`, `loadedData`, `resultCode` and
 * `serverNote`. Chunks are removed only after each succeeds, so a retry resumes with the ones
 * still left.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import game.Sound;
import ralrarex.android.view.HitArea;
import ralrarex.android.io.ByteSink;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.ResourceReader;
import ralrarex.android.ui.AlertDialog;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Font;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.DataIO;
import ralrarex.android.util.SaveParser;
import ralrarex.android.util.StringUtil;
import ralrarex.app.config.GameConfig;
import save.SaveManager;
import save.TextUtil;
import app.ui.NameInputScreen;
import app.store.item.Product;
import app.ads.session.SessionManager;
import state.GameState;
import app.menu.GameMenuScreen;

public final class SaveForm extends BaseScreen implements Runnable {

	/**
	 * Indexed by `mode`. Each pair gives the indexes into `GameMenuScreen.softKeyLabels` for the
	 * left and right soft keys.
	 */
	private static final int[][] modeSoftKeys = { { 0, 3 }, { 0, 0 }, { 0, 0 } };

	/**
	 * 0 shows the selection list, 1 is uploading and 2 is downloading. `run` reads this value to
	 * pick its transfer.
	 */
	private int mode;
	/**
	 * Each entry is a `String[]`: [0] command code and [1] label, then optionally [2] size, [3]
	 * name, [4] packed date and [5] money. Only entries longer than two fields react to selection.
	 */
	private Vector items;
	private int cursor;
	/**
	 * Index into `items` that `buildChunks` reads to decide what to upload.
	 */
	private int sendIndex;
	/**
	 * Frame counter that drives the trailing dots on the progress screens.
	 */
	private int dotTick;

	/**
	 * Set before the thread starts and cleared as the last step of `run`. `update` treats a
	 * non-null value as "transfer still running".
	 */
	private volatile Thread worker;
	private volatile boolean finished;
	private String errorText;
	/**
	 * Reset to -2 by `run`, then filled from a server NG reply or from `HttpClient.getStatus()`.
	 * `update` handles -200 specially.
	 */
	private int resultCode;
	private String serverNote;

	/**
	 * For upload, the entries are `Object[]{bytes, file, index}`; for download, they are
	 * `int[]{pos, len}`. Entries are taken from the front, so the size still left drives the
	 * progress percent.
	 */
	private Vector chunks;
	private int chunkCount;
	/**
	 * Sized from the server's size reply, then filled chunk by chunk at each chunk's offset.
	 */
	private byte[] loadedData;
	/**
	 * When empty, the download asks for `save.bin`; otherwise it asks for `<code>.bin` and deletes
	 * that file after it has been read.
	 */
	private String loadName = "";
	/**
	 * Set once in `init` and sent as the `date` parameter with every upload chunk.
	 */
	private String stamp;

	public SaveForm() {
		super(3);
	}

	/**
	 * All rows of `modeSoftKeys` are non-null, so the soft keys are always refreshed together with
	 * the mode.
	 */
	private void setMode(int m) {
		mode = m;
		int[] keys = modeSoftKeys[mode];
		if (keys != null) {
			setSoftKeys(GameMenuScreen.softKeyLabels[keys[0]], GameMenuScreen.softKeyLabels[keys[1]]);
		}
	}

	/**
	 * Slot codes 0–9 use bank 0 and codes 10–19 use bank 1, with `idx = cmd % 10`. For example,
	 * cmd 11 gives bank 1 and idx 1, so it reads the name from `texts[8]`, the money from
	 * `texts[10]`, the date from `counts[19]` and the size from resource 4.
	 */
	private void addItem(int cmd, String label) {
		if (cmd >= 0) {

			int bank = cmd / 10 == 1 ? 1 : 0;
			int idx = cmd % 10;
			String name = gameState.saveData.texts[(bank != 0 ? 7 : 3) + idx];
			String money = gameState.saveData.texts[(bank != 0 ? 9 : 5) + idx];
			int date = gameState.saveData.counts[(bank != 0 ? 18 : 16) + idx];

			// A date of -1 marks an empty slot. It gets only a code and a label, so `update`
			// ignores it and `render` greys it out.
			if (date == -1) {
				items.addElement(new String[] { "" + cmd, label });
			} else {
				ResourceReader resources = null;
				int size = 0;
				// Any read failure is swallowed, and the slot is still listed with size 0.
				try {
					resources = ResourceReader.open(0);
					size = resources.sizeOf((bank != 0 ? 3 : 1) + idx);
				} catch (Exception ex) {
				} finally {
					if (resources != null) {
						try {
							ResourceReader.close();
						} catch (Exception ex) {
						}
					}
				}
				items.addElement(new String[] { "" + cmd, label, "" + size, name, "" + date, money });
			}
		} else if (cmd == -1) {

			// Code -1 sums the sizes of every resource entry, shown as the size of "all data".
			ResourceReader resources = null;
			int total = 0;
			try {
				resources = ResourceReader.open(0);
				int cnt = resources.count();
				for (int i = 0; i < cnt; i++) {
					total += resources.sizeOf(i);
				}
			} catch (Exception ex) {
			} finally {
				if (resources != null) {
					try {
						ResourceReader.close();
					} catch (Exception ex) {
					}
				}
			}
			items.addElement(new String[] { "" + cmd, label, "" + total });
		} else {

			if (cmd == -2) {
				items.addElement(new String[] { "" + cmd, label, "" + 0 });
			} else {

				// Other negative codes get size -1, which `render` uses to skip the size text.
				items.addElement(new String[] { "" + cmd, label, "" + (-1) });
			}
		}
	}

	/**
	 * Builds one text "info" chunk and a binary payload, and splits the payload into pieces of at
	 * most 51200 bytes. `run` calls it only while `chunks` is null, so retries reuse what is left.
	 */
	private void buildChunks() throws IOException {
		int idx = Integer.parseInt(((String[]) items.elementAt(sendIndex))[0]);

		// `ver` becomes `"115,"` followed by the first value parsed from resource 1, or `"115,e"`
		// if reading or parsing throws.
		String ver = "" + 115;
		try {
			if (ver.length() > 0) {
				ver += ",";
			}
			byte[] data = ResourceReader.load(0, 1);
			SaveParser ps = new SaveParser(GameState.fieldSizes, GameState.fieldOffsets, GameState.fieldTypes,
					GameState.fieldCounts, GameState.fieldNames);
			ps.parse(data);
			ps.build();
			ver += ps.values[0];
		} catch (Throwable ex) {
			ver += "e";
		}

		String info = "dev=" + gameState.deviceName + "\n"
				+ "ver=" + ver + "\n"
				+ "err=" + gameState.saveData.texts[11] + '\n';

		if (idx == -1) {
			info += "system";
		} else if (idx == -2) {
			info += "all";
		} else {
			if (idx / 10 == 1) {
				info += "auto" + ((idx % 10) + 1);
			} else {
				info += "save" + ((idx % 10) + 1);
			}
		}

		SaveManager sc = SaveManager.getInstance();
		String userId = sc.getUserId();
		info += "\nuserId=" + userId;
		String friendId = sc.getUserId();
		info += "\nfriendId=" + friendId;

		// Appends the string form of every session entry, one per line.
		Vector incomings = SessionManager.getInstance().getEntries();
		for (int i = 0; i < incomings.size(); i++) {
			Product entry = (Product) incomings.elementAt(i);
			info += "\n" + entry;
		}

		// The header is the four bytes `'s','a','v','e'`, then `'0'` and the byte 2. The download
		// branch of `update` skips four bytes, reads the `'0'`, then reads 2 as `saveId` and then
		// the kind byte.
		ByteSink data = new ByteSink();
		data.write('s');
		data.write('a');
		data.write('v');
		data.write('e');
		data.write('0');
		data.write(2);

		if (idx >= 0) {

			// This is the same slot-to-resource mapping as `addItem`: bank 1 starts at 3, bank 0
			// at 1.
			int resId = (idx / 10 == 1 ? 1 : 0) != 0 ? 3 : 1;
			resId += idx % 10;

			try {
				byte[] d = ResourceReader.load(0, resId);
				data.write((byte) idx);
				DataIO.writeBytes(data, d, true);
			} catch (Exception ex) {
				// If the slot can't be read, the error is noted in the info text and the upload
				// falls back to sending every entry, marked -1.
				info += "\nfailed-read[" + ex.toString() + "]";
				idx = -1;
			}
		}
		// Writes kind -1 and then every resource entry in index order. The restore code depends on
		// that order, keeping entry 0 back and mapping entries 1–4 to slots.
		if (idx == -1) {

			data.write((byte) idx);
			ResourceReader sd = null;
			try {
				sd = ResourceReader.open(0);
				int cnt = sd.count();
				for (int i = 0; i < cnt; i++) {
					byte[] d = sd.readEntry(i);
					DataIO.writeBytes(data, d, true);
				}
			} finally {
				if (sd != null) {
					ResourceReader.close();
				}
			}
		}
		// Kind -2 carries two empty entries, and the download side consumes exactly two.
		if (idx == -2) {

			data.write((byte) idx);
			DataIO.writeBytes(data, null, true);
			DataIO.writeBytes(data, null, true);
		}

		chunks = new Vector();

		// The info chunk always goes first, with index "0". The file name keeps it apart from the
		// save chunks, whose numbering also starts at 0.
		chunks.add(new Object[] { info.getBytes(), "info", "0" });

		int index = 0;
		// For example, a 120000-byte payload gives save chunks of 51200, 51200 and 17600 bytes
		// with indexes 0–2. `chunkCount` is then 4, counting the info chunk.
		for (int pos = 0; pos < data.size();) {
			int sz = data.size() - pos;
			if (sz > 51200) {
				sz = 51200;
			}
			chunks.add(new Object[] { data.toBytes(pos, sz), "save", "" + index });
			pos += 51200;
			index++;
		}

		chunkCount = chunks.size();
	}

	/**
	 * Without a sprite sheet, a native dialog stands in. When the options hold a tab, it produces
	 * a `SubForm` whose `lastResult` is 0 for button 4, otherwise 1, which is the value `update`
	 * reads from `pendingScreen`.
	 */
	private void showConfirm(String message, String options) {
		if (gameState.spriteSheet != null) {
			startScreen(message, options);
		} else {
			int dlgType = (options.indexOf('\t') != -1) ? 3 : 0;
			AlertDialog dlg = new AlertDialog(dlgType, "メッセージ");
			dlg.setMessage(message);
			int pressed = dlg.show();

			if (dlgType == 3) {
				pendingScreen = new SubForm(1);
				if (pressed == 4) {
					pendingScreen.lastResult = 0;
				} else {
					pendingScreen.lastResult = 1;
				}
			}
		}
	}

	/**
	 * Keys whose high 16 bits are 0x20000 address the list cursor. `render` registers each row's
	 * hit area as `0x20000 | i`, so `setOption` can move the cursor to a touched row.
	 */
	@Override
	public final int getOption(int key, int param) {
		int masked = key & 0xFFFF0000;
		switch (masked) {
		case 0x20000:
			return cursor;

		default:
			return super.getOption(masked, param);
		}
	}

	/**
	 * Draws into a 240×240 area centred on the screen. The origin is reset in `finally`, so a
	 * drawing exception can't leave it shifted.
	 */
	@Override
	public final void render(Canvas2 g) throws Exception {
		super.render(g);
		int ox = (screenInfo.getWidth() - 240) / 2;
		int oy = (screenInfo.getHeight() - 240) / 2;
		g.setOrigin(ox, oy);

		try {
			if (gameState.isTop(this)) {

				// The panel height is 48 plus 35 per slot row and 19 per other row. For example,
				// four slots and three other rows give 48 + 140 + 57 = 245.
				int dh = 48;
				for (int i = 0; i < items.size(); i++) {
					int c = Integer.parseInt(((String[]) items.elementAt(i))[0]);
					if (c >= 0) {
						dh += 35;
					} else {
						dh += 19;
					}
				}

				int[] ins;
				try {
					ins = drawTitle(g, dh, "セーブデータの送信");
				} catch (Exception ex) {
					// Fallback geometry if `drawTitle` fails. Index 6 is the inner top, 8 the
					// inner bottom, 9 the inner left and 7 the inner right edge, which the drawing
					// below uses.
					ins = new int[12];
					ins[0] = 120 - dh / 2 + 15;
					ins[3] = 10;
					ins[1] = ins[3] + 220;
					ins[2] = ins[0] + dh - 15;
					ins[7] = ins[1] - 6;
					ins[6] = ins[0] + 6;
					ins[9] = ins[3] + 6;
					ins[8] = ins[2] - 21;
				}

				int x = ins[9] + 10;
				int y = ins[6] + 6;
				if (mode == 0) {

					for (int i = 0; i < items.size(); i++) {

						String[] item = (String[]) items.elementAt(i);
						boolean saved = item.length > 2;

						int cmd = Integer.parseInt(item[0]);
						String label = item[1];
						int x1 = ins[9] + 10;
						int x2 = ins[7] - 10;
						int w = ins[7] - ins[9] - 20;
						int dy = cmd >= 0 ? 16 : 0;

						if (cursor == i) {
							g.setColorRgb(200, 200, 255);
							// Slot rows have two text lines, so their highlight is 32 high; other
							// rows use 16.
							g.fillRect(x1 - 6, y - 2, w + 12, dy + 16);
						}
						Sound.addAreaWithEffect(g, 3, x1 - 6, y - 2, w + 12, 16, 0x20000 | i,
								HitArea.normal().margin(0, 0, 10, dy + 10));

						if (saved) {
							g.setColorRgb(30, 30, 30);
						} else {
							g.setColorRgb(128, 128, 128);
						}

						if (cmd >= 0) {
							int labelDy = (saved ? 0 : 10);
							g.drawString(label, x + 20, y + labelDy);
						} else {
							g.drawString(label, x, y);
						}

						if (saved) {
							if (Integer.parseInt(item[2]) != -1) {
								// Shown in kilobytes rounded up: 1025 bytes shows "2k" and 0 shows
								// "0k".
								g.drawString(((Integer.parseInt(item[2]) + 1023) / 1024) + "k", x2, y, 4);
							}
						}

						if (cmd >= 0) {

							int left = x1 + 20 + 60;
							int right = x2 - 24;
							g.drawString(saved ? item[3] : "", left + ((right - left) / 2), y, 2);
						}

						int cursorY = y - 2;
						if (cmd >= 0) {
							cursorY += 8;
						}

						if (cmd >= 0) {
							y += 16;

							if (saved) {

								// The date is packed as `year*10000 + month*100 + week`, and each
								// part is shown plus one. For example, 30412 displays as 4, 5, 13.
								int date = Integer.parseInt(item[4]);
								int year = (date / 10000);
								date = date % 10000;
								int month = (date / 100);
								int week = (date % 100);

								g.setColor(Canvas2.rgb(30, 30, 30));

								String st = "<0>年<1>月<2>週";
								String opt = "";
								String tmp;

								tmp = StringUtil.padLeft(String.valueOf(year + 1), 2, ' ');
								opt += tmp + '\t';

								tmp = StringUtil.padLeft(String.valueOf(month + 1), 2, ' ');
								opt += tmp + '\t';

								tmp = String.valueOf(week + 1);
								opt += tmp;

								g.drawString(TextStyle.of("10,,+2"), formatArgs(st, opt), x + 24 + 66 - 72, y);

								long val = Long.parseLong(item[5]);
								g.drawString(formatMoney(val), x2, y, 4);
							}
						}

						if (cursor == i && isCurrent()) {
							try {
								gameState.spriteSheet.anims[7].draw(g, x1 - 8, cursorY + 9, gameState.spriteSheet.image);
							} catch (Exception ex) {
							}
							try {
								gameState.spriteSheet.anims[7].tick();
							} catch (Exception ex) {
							}
						}
						// Only rows between items get a separator and its 3-pixel gap.
						if (i < items.size() - 1) {
							g.setColor(Canvas2.rgb(206, 187, 153));
							g.drawLine(ins[9] + 2, y + 15, ins[7] - 3, y + 15);
							y += 3;
						}
						y += 16;
					}

					y = ins[8] + 4;
					g.setColorRgb(60, 100, 200);
					g.drawString("送る内容を選んでください", 120.0f, y, 2);

				} else if (mode == 1) {

					y = ins[6] + (ins[8] - ins[6] - 28) / 2;

					Font font = g.getFont();

					g.setColorRgb(30, 30, 30);

					String txt = "データの送信中";
					txt = TextUtil.localize(txt);

					String dots = "";
					// `dotTick % 16` is 0–15. A dot is added for each of 4, 8 and 12 below it,
					// giving 0 dots up to 4, 1 up to 8, 2 up to 12 and 3 from 13.
					for (int i = 4; i < (dotTick % 16); i += 4) {
						dots += ".";
					}

					int percent = 0;
					if (chunkCount != 0) {
						// Progress is the share of chunks already removed. With 4 chunks and 1
						// left, it shows 75%.
						percent = ((chunkCount - (chunks == null ? 0 : chunks.size())) * 100) / chunkCount;
					}
					g.drawString(txt + dots, 105.0f - (font.stringWidth(txt) / 2.0f), y);
					g.drawString(percent + "%", 105.0f + (font.stringWidth(txt) / 2.0f) + 19.0f, y);
					y += 16;
					g.drawString("電源キーを押さないでください。", 120.0f, y, 2);

				} else if (mode == 2) {

					y = ins[6] + (ins[8] - ins[6] - 28) / 2;

					Font font = g.getFont();

					g.setColorRgb(30, 30, 30);
					String dots = "";
					for (int i = 4; i < (dotTick % 16); i += 4) {
						dots += ".";
					}
					int percent = 0;
					if (chunkCount != 0) {
						percent = ((chunkCount - (chunks == null ? 0 : chunks.size())) * 100) / chunkCount;
					}
					g.drawString("データの受信中" + dots, 105.0f - (font.stringWidth("データの受信中") / 2.0f), y);
					g.drawString(percent + "%", 105.0f + (font.stringWidth("データの受信中") / 2.0f) + 19.0f, y);
					y += 16;
					g.drawString("電源キーを押さないでください。", 120.0f, y, 2);

				}
			}
		} finally {
			g.setOrigin(0, 0);
		}
	}

	/**
	 * Fills the list in display order. The error-report row appears only when the saved error text
	 * in `texts[11]` is non-empty. It also fixes the upload timestamp as `yyyy.MM.dd_HH.mm.ss`
	 * with zero-padded parts.
	 */
	@Override
	public final boolean init() throws IOException {
		super.init();

		setMode(0);

		items = new Vector();
		addItem(10, StringUtil.format("中断ﾃﾞｰﾀ<0>", "1"));
		addItem(0, StringUtil.format("ｾｰﾌﾞﾃﾞｰﾀ<0>", "1"));
		addItem(11, StringUtil.format("中断ﾃﾞｰﾀ<0>", "2"));
		addItem(1, StringUtil.format("ｾｰﾌﾞﾃﾞｰﾀ<0>", "2"));
		addItem(-1, "全てのﾃﾞｰﾀを送信");

		if (gameState.saveData.texts[11] != null && gameState.saveData.texts[11].length() > 0) {
			errorText = gameState.saveData.texts[11];
		}
		if (errorText != null) {
			addItem(-3, "エラー内容を表示する");
		}

		addItem(-4, TextUtil.localize("お問合せコードを入力"));

		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(System.currentTimeMillis()));

		int year = calendar.get(Calendar.YEAR);
		String month = "" + (calendar.get(Calendar.MONTH) + 1);
		if (month.length() == 1) {
			month = "0" + month;
		}
		String date = "" + calendar.get(Calendar.DATE);
		if (date.length() == 1) {
			date = "0" + date;
		}

		String hour = "" + calendar.get(Calendar.HOUR_OF_DAY);
		if (hour.length() == 1) {
			hour = "0" + hour;
		}
		String minute = "" + calendar.get(Calendar.MINUTE);
		if (minute.length() == 1) {
			minute = "0" + minute;
		}
		String second = "" + calendar.get(Calendar.SECOND);
		if (second.length() == 1) {
			second = "0" + second;
		}

		stamp = ""
					+ year + "." + month + "." + date
					+ "_" + hour + "." + minute + "." + second;

		return true;
	}

	@Override
	public final void setOption(int key, int value) {
		int masked = key & 0xFFFF0000;
		switch (masked) {
		case 0x20000:
			cursor = value;
			return;

		default:
			super.setOption(masked, value);
			return;
		}
	}

	/**
	 * Handles a finished confirmation first. In the list, an answer of 0 starts a transfer for the
	 * cursor row. In a transfer mode, 0 restarts the worker, keeping the remaining chunks, and
	 * anything else discards them and returns to the list.
	 */
	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();
		if (pendingScreen != null) {

			if (mode == 0 && pendingScreen.lastResult == 0) {
				int cmd = Integer.parseInt(((String[]) items.elementAt(cursor))[0]);
				sendIndex = cursor;
				chunks = null;
				chunkCount = 0;

				if (cmd == -4) {

					setMode(2);
				} else {

					setMode(1);
				}

				worker = new Thread(this);
				worker.start();

			} else if (mode == 1 || mode == 2) {

				if (pendingScreen.lastResult == 0) {

					worker = new Thread(this);
					worker.start();
				} else {

					if (chunks != null) {
						chunks.removeAllElements();
					}
					chunks = null;

					setMode(0);
				}
			}

			pendingScreen = null;
		}

		// The modulo stops the counter from overflowing to negative values, which would break the
		// dot arithmetic.
		dotTick = (dotTick + 1) % Integer.MAX_VALUE;

		if (mode == 0) {
			if (uiManager.isRepeat(131072)) {
				// Moving the cursor wraps at both ends; adding `items.size()` keeps the left
				// operand non-negative.
				cursor = (cursor - 1 + items.size()) % items.size();

			} else if (uiManager.isRepeat(524288)) {
				cursor = (cursor + 1) % items.size();

			} else if (uiManager.isPressed(1048576)) {

				String[] item = (String[]) items.elementAt(cursor);
				if (item.length > 2) {

					int cmd = Integer.parseInt(item[0]);

					if (cmd == -3) {
						uiManager.showError(errorText);

					} else if (cmd == -4) {
						setSoftKeys("", "");
						uiManager.clearKeys();

						String code;
						try {
							code = new NameInputScreen(TextUtil.localize("サポート専用\n" + "お問合せｺｰﾄﾞを入力して下さい"), loadName, TextUtil.localize("お問合せｺｰﾄﾞ")).requestInput(uiManager);
						} finally {
							// Restores the soft keys even if the input screen throws.
							setSoftKeys(GameMenuScreen.softKeyLabels[modeSoftKeys[mode][0]], GameMenuScreen.softKeyLabels[modeSoftKeys[mode][1]]);
						}
						if (code != null) {

							sendIndex = cursor;
							chunks = null;
							chunkCount = 0;
							loadName = code;

							setMode(2);

							worker = new Thread(this);
							worker.start();
						}

					} else {

						if (cmd == -1) {
							showConfirm("全てのデータを送信します", "はい\tいいえ");
						} else if (cmd == -2) {
							showConfirm("まるごと送信します", "はい\tいいえ");
						} else {
							showConfirm(StringUtil.format("お問合せデータを送信します\n" + "個人情報は送信されません", "" + (cmd % 10 + 1)), "はい\tいいえ");
						}
					}
				}

			} else {
				if (gameState.isCommand(3)) {
					return close();

				}
			}
		} else if (mode == 1) {
			boolean exit = false;

			// The worker is still running, so this frame does nothing more.
			if (worker != null) {

				return true;
			} else if (finished) {
				// After a successful upload, the stored error text is cleared and persisted. A
				// failure to save is ignored, so the completion dialog still shows.
				gameState.saveData.texts[11] = "";
				try {
					gameState.writeSaveSlot();
				} catch (Exception ex) {
				}

				AlertDialog dlg = new AlertDialog(0, "完了");
				dlg.setMessage("送信を完了しました。\n" + "ご協力ありがとうございます。\n" + "サポートへのご連絡も\n" + "お願い致します。");
				dlg.show();
				exit = true;
			} else {

				// The answer comes back through `pendingScreen` on a later update, where 0 resumes
				// the upload.
				showConfirm("エラーが発生しました\n" + "リトライしますか？", "はい\tいいえ");
				return true;
			}

			if (exit) {

				return close();
			}
		} else if (mode == 2) {
			boolean exit = false;

			if (worker != null) {

				return true;
			} else if (finished) {
				// Downloads come in three forms: a packed payload starting with `save`, an empty
				// body meaning not found, or a raw single save stored directly.
				ByteArrayInputStream in = null;
				try {
					boolean isBin = false;
					try {
						// a packed download starts with the "save" header
						if (7 <= loadedData.length
								&& loadedData[0] == 's'
								&& loadedData[1] == 'a'
								&& loadedData[2] == 'v'
								&& loadedData[3] == 'e') {

							in = new ByteArrayInputStream(loadedData);
							in.skip(4);
							DataIO.readByte(in);
							byte saveId = DataIO.readByte(in);
							byte resId = DataIO.readByte(in);
							// A non-negative kind holds one save. It is stored, and its parsed
							// date, money and name update the metadata of the first save slot.
							if (resId >= 0) {
								byte[] data = DataIO.readBytes(in);
								ResourceReader.store(data);
								try {
									SaveParser ps = new SaveParser(GameState.fieldSizes, GameState.fieldOffsets,
											GameState.fieldTypes, GameState.fieldCounts, GameState.fieldNames);
									ps.parse(data);
									gameState.saveData.counts[16] = (ps.values[20] * 10000) + (ps.values[21] * 100)
											+ ps.values[22];
									gameState.saveData.texts[5] = "" + ps.counts[4];
									gameState.saveData.texts[3] = ps.names[0];
									gameState.writeSaveSlot();
								} catch (Exception ex) {
								}
							}
							if (resId == -1) {
								// Restoring everything needs `saveId` 2, otherwise the data is
								// rejected. Dialog result 2 cancels, and 4 also overwrites the
								// system entry.
								if (saveId == 2) {
									ResourceReader sd = null;
									AlertDialog dlg = new AlertDialog(4, "ﾒｯｾｰｼﾞ");
									dlg.setMessage("システムデータも上書きしますか？");
									int code = dlg.show();
									boolean overwrite = false;
									if (code == 2) {
										setMode(0);
										return true;
									} else if (code == 4) {
										overwrite = true;
									}
									byte[] systemData = null;
									try {
										sd = ResourceReader.open(0);
										int length = sd.count();
										for (int i = 0; i < length; i++) {
											// Entry 0 is held back and written only after the
											// other entries, and only if overwrite was chosen.
											// That path then quits the app.
											if (i == 0) {
												systemData = DataIO.readBytes(in);

											} else {
												byte[] d = DataIO.readBytes(in);
												sd.write(i, d);
												try {
													SaveParser ps = new SaveParser(GameState.fieldSizes,
															GameState.fieldOffsets, GameState.fieldTypes,
															GameState.fieldCounts, GameState.fieldNames);
													ps.parse(d);
													// Entries 1 and 2 map to save slots 1 and 2, and
													// entries 3 and 4 map to the suspended slots. For
													// example, i = 4 updates `counts[19]`, `texts[10]`
													// and `texts[8]`.
													boolean suspended = i == 3 || i == 4;
													boolean firstSlot = i == 3 || i == 1;
													gameState.saveData.counts[(suspended ? 18 : 16) + (firstSlot ? 0 : 1)] = (ps.values[20] * 10000) + (ps.values[21] * 100) + ps.values[22];
													gameState.saveData.texts[(suspended ? 9 : 5) + (firstSlot ? 0 : 1)] = "" + ps.counts[4];
													gameState.saveData.texts[(suspended ? 7 : 3) + (firstSlot ? 0 : 1)] = ps.names[0];
												} catch (Exception ex) {
												}
											}
										}
										try {
											gameState.writeSaveSlot();
										} catch (Exception ex) {
										}
										if (overwrite) {
											sd.write(0, systemData);
											exit = true;
										}
									} finally {
										if (sd != null) {
											ResourceReader.close();
										}
									}
								} else {
									AlertDialog dlg = new AlertDialog(2, "エラー");
									dlg.setMessage("データに互換性がありません");
									dlg.show();
									setMode(0);
									return true;
								}
							}
							// Kind -2 consumes its two entries and then quits the app.
							if (resId == -2) {
								DataIO.readBytes(in);
								DataIO.readBytes(in);
								exit = true;
							}

						} else if (loadedData.length == 0) {
							AlertDialog dlg = new AlertDialog(0, "失敗");
							dlg.setMessage("ファイルが見つかりません。");
							dlg.show();
							setMode(0);
							return true;
						} else {
							ResourceReader.store(loadedData);
							SaveParser ps = new SaveParser(GameState.fieldSizes, GameState.fieldOffsets,
									GameState.fieldTypes, GameState.fieldCounts, GameState.fieldNames);
							ps.parse(loadedData);
							gameState.saveData.counts[16] = (ps.values[20] * 10000) + (ps.values[21] * 100) + ps.values[22];
							gameState.saveData.texts[5] = "" + ps.counts[4];
							gameState.saveData.texts[3] = ps.names[0];
							gameState.writeSaveSlot();

						}
						// Reached only without an exception. The stream is closed only in that
						// case, and any exception ends in the incompatibility dialog instead.
						isBin = true;
					} finally {
						if (isBin && in != null) {
							try {
								in.close();
							} catch (Exception ex) {
							}
						}
					}
				} catch (Exception ex) {
					AlertDialog dlg = new AlertDialog(0, "失敗");
					dlg.setMessage("データに互換性がありません");
					dlg.show();
					setMode(0);
					return true;
				}

				AlertDialog dlg = new AlertDialog(0, "完了");
				dlg.setMessage("受信完了しました。" + (exit ? "\nアプリを終了します" : ""));
				dlg.show();
				if (exit) {
					app.quit();
					return true;
				}

				return close();
			} else {

				// -200 returns straight to the list without offering a retry.
				if (resultCode == -200) {
					AlertDialog dlg = new AlertDialog(0, "失敗");
					dlg.setMessage("該当するデータが存在しません。");
					dlg.show();

					setMode(0);
					return true;
				}

				showConfirm("エラーが発生しました\n" + "リトライしますか？", "はい\tいいえ");
				return true;
			}
		}

		return true;
	}

	@Override
	public final boolean isReady() {
		super.isReady();
		return true;
	}

	@Override
	public final boolean onExit() {
		super.onExit();
		return true;
	}

	/**
	 * Runs the transfer for the current `mode`. `finished` is set before `worker` is cleared, so
	 * once `update` sees a null worker, the result flags are already final.
	 */
	@Override
	public final void run() {
		try {
			Thread.sleep(100);
		} catch (InterruptedException ex) {
		}

		resultCode = -2;
		serverNote = null;

		boolean fatal = false;
		try {
			if (this.mode == 1) {

				String baseUrl = GameConfig.saveUrl + "&ver=115";

				if (chunks == null) {
					buildChunks();
				}

				SaveManager sc = SaveManager.getInstance();
				SessionManager mgr = SessionManager.getInstance();
				if (!sc.isConnected()) {
					sc.ensureReady();
				}
				mgr.sync();
				while (chunks.size() > 0) {
					Object[] chunk = (Object[]) chunks.elementAt(0);
					String url = baseUrl;
					url += "&file=" + chunk[1];
					url += "&index=" + chunk[2];
					url += "&date=(" + stamp + ")";
					// The chunk is removed only after the request returns. If a request throws,
					// that chunk and the ones after it stay queued for a retry.
					HttpClient.request(url, (byte[]) chunk[0], true);
					// Drops the chunk's bytes right away, so sent data isn't kept while the rest
					// uploads.
					chunk[0] = null;
					chunks.removeElementAt(0);
				}
			} else if (this.mode == 2) {

				String baseUrl = GameConfig.saveUrl + "&ver=115";
				if (loadName.length() == 0) {
					baseUrl += "&load=save.bin";
				} else {
					baseUrl += "&load=" + loadName + ".bin";
				}

				if (chunks == null) {
					byte[] response = HttpClient.request(baseUrl + "&size=1", null, false);
					if (1 < response.length && response[0] == 'N' && response[1] == 'G') {

						String str = new String(response);
						String[] lines = StringUtil.split(str, "\n");
						if (1 < lines.length) {
							resultCode = Integer.parseInt(lines[1]);
						}
						if (2 < lines.length) {
							serverNote = lines[2];
						}
						// Marks the error as coming from the server, so the catch keeps that code
						// rather than the HTTP status.
						fatal = true;
						throw new IOException();
					}

					int size = Integer.parseInt(new String(response));
					if (size < 0) {
						throw new IOException();
					}

					chunks = new Vector();
					// Same 51200-byte split as the upload. For example, a size of 60000 gives
					// ranges (0, 51200) and (51200, 8800).
					for (int pos = 0; pos < size;) {
						int sz = 51200;
						if (pos + sz > size) {
							sz = size - pos;
						}
						chunks.add(new int[] { pos, sz });
						pos += 51200;
					}
					chunkCount = chunks.size();
					loadedData = new byte[size];
				}

				while (chunks.size() > 0) {
					int[] chunk = (int[]) chunks.elementAt(0);
					String url = baseUrl;
					url += "&pos=" + chunk[0];
					url += "&len=" + chunk[1];
					byte[] data = HttpClient.request(url, null, false);
					if (1 < data.length && data[0] == 'N' && data[1] == 'G') {

						String str = new String(data);
						String[] lines = StringUtil.split(str, "\n");
						if (1 < lines.length) {
							resultCode = Integer.parseInt(lines[1]);
						}
						if (2 < lines.length) {
							serverNote = lines[2];
						}
						fatal = true;
						throw new IOException();
					}
					// A short or long piece fails the attempt. Its range stays queued, so a retry
					// asks for it again.
					if (data.length != chunk[1]) {
						throw new IOException();
					}
					System.arraycopy(data, 0, loadedData, chunk[0], data.length);
					chunks.removeElementAt(0);
				}

				// A file loaded by code is deleted on the server after a full download; the
				// default `save.bin` is left alone.
				if (loadName.length() > 0) {

					String url = GameConfig.saveUrl + "&ver=115" + "&delete=" + loadName + ".bin";
					HttpClient.request(url, null, true);
				}
			}

			finished = true;

		} catch (Throwable ex) {

			finished = false;
			if (!fatal) {
				resultCode = HttpClient.getStatus();
				serverNote = HttpClient.getErrorMessage();
			}
		}

		worker = null;
	}

	@Override
	public final String toString() {
		return "SpForm:" + mode;
	}
}
