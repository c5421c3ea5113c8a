/*
 * Runs the in-app ticket shop screen in one of six modes picked at construction: terms guide,
 * error message, item list, purchase confirmation, delivery report and shop choice. Each frame,
 * update calls updateState and then applyLayout. updateState first checks the background network
 * task that startTask hands to run on a worker thread (price fetch, purchase or shop-code
 * restore), then handles keys for the current mode. render draws the mode only when this screen is
 * on top or covered only by special dialogs, and shows a connecting overlay while a task runs.
 * Modes open further BillingForms: the list opens a confirm form, and the confirm form opens a
 * guide form. The volatile state field is written by the worker after its results, so the frame
 * loop reads them only once it sees a finished state.
 */
package app.billing;

import app.game.BaseScreen;
import app.game.GameLoop;
import app.game.SubForm;
import game.Sound;
import app.menu.GameMenuScreen;
import save.SaveManager;
import save.TextUtil;
import app.ads.Ads;
import app.store.item.Product;
import app.ads.session.SessionManager;
import app.store.item.ShopItem;
import app.ui.NameInputScreen;

import java.io.IOException;
import java.util.Vector;

import ralrarex.android.view.InputEvent;
import ralrarex.android.view.HitArea;
import ralrarex.android.io.HttpClient;
import ralrarex.android.io.Storage;
import ralrarex.android.anim.Easing;
import ralrarex.android.screen.Screen;
import ralrarex.android.ui.Canvas2;
import ralrarex.android.ui.Dialogs;
import ralrarex.android.ui.Sprite;
import ralrarex.android.ui.TextWindow;
import ralrarex.android.ui.TextStyle;
import ralrarex.android.util.LocaleUtil;
import ralrarex.android.util.SafeString;
import ralrarex.android.util.StringUtil;

/** アプリ内課金の処理
 *
 */
public final class BillingForm extends BaseScreen implements Runnable {

	/** 画面のモード */
	private static final int MODE_GUIDE = 0; // 利用規約を開く
	/**
	 * Mode values also index the rows of offsets, so each of the six modes 0 to 5 needs a row
	 * there.
	 */
	private static final int MODE_ERROR = 1; // エラーメッセージ
	private static final int MODE_ITEM_LIST = 2; // チケットショップの一覧
	private static final int MODE_ITEM_CONFIRM = 3; // アイテムの購入確認
	private static final int MODE_ITEM_ADD = 4; // アイテムの報告
	private static final int MODE_CONNECT = 5; // 入店するお店の選択

	/** 利用規約に同意済みか */
	public static boolean ticketAgreed;

	// 画像等を格納
	protected static Sprite imageSheet;

	// モード別のソフトキーと描画オフセット
	private final static int[][] offsets = {
			{0, 3, 13}, // 利用規約
			{0, 3, 13}, // エラーメッセージ
			{15, 3, 13}, // チケットショップの一覧
			{0, 3, 13}, // アイテムの購入確認
			{0, 3, 13}, // アイテムの報告
			{0, 3, 13}, // お店の選択
	};

	private static int[] buffer = new int[4];

	/*-------------------------------------------------------------------------------------------------*/

	// 通信開始時間
	private long startTime;
	// 通信中の描画フレーム数
	private int frameCount;
	// 通信エラーの内容
	private String errorText;

	/**
	 * Set by startTask and cleared to null by run when the task ends, whether it succeeds or
	 * fails.
	 */
	private Thread worker;

	// 復元で受け取った項目
	private String[] itemCodes;

	// 購入確認するアイテム
	public ShopItem selectedItem;
	// 一覧に表示するアイテム
	public ShopItem[] items;
	// 利用規約の各ページ
	public String[] helpTexts;

	// 一覧の表示先頭
	private int scrollTop;
	// タッチで選ばれた値
	private int touchTag;
	// ベースX座標
	private int baseX;
	// ベースY座標
	private int baseY;
	// 選択肢の点滅カウンタ
	private int blinkTick;
	// アニメーションカウンタ
	private int animTimer;
	// ページのインデックス
	private int pageIndex;
	// 一覧画面のステップ
	private int phase;

	/**
	 * Built and laid out in init for the error mode; the guide mode resets its text whenever the
	 * page changes.
	 */
	private TextWindow textView;

	// 開いている購入確認画面
	private BillingForm confirmForm;
	// 利用規約に同意済みか
	private boolean agreed;
	// ショップコード入力
	private String inputText;
	// 通信処理の種類
	private int task;
	// 通信の状態
	private volatile int state;

	public int pendingIndex = -1;
	public int lastIndex = -1;
	// 最初の更新まで描画しない
	public boolean paused;
	// モード
	public int mode;
	// カーソル位置
	private int cursor;

	// 報告するアイテム
	public Product product;

	/**
	 * Leaves mode at its default 0 unless the caller assigns the public field; paused keeps render
	 * blank until the first updateState.
	 */
	public BillingForm() {
		super(SCREEN_ID);
		this.paused = true;
	}

	/**
	 * Used for nested forms; each starts with the cursor on the first choice and drawing paused
	 * until its first update.
	 */
	private BillingForm(int type) {
		super(SCREEN_ID);
		this.mode = type;
		this.cursor = 0;// カーソル
		this.paused = true;
	}

	/**
	 * The product is handed to Ads.deliver only when the report is dismissed after its effect has
	 * finished.
	 */
	public BillingForm(Product product) {
		this(MODE_ITEM_ADD);
		this.product = product;
	}

	// 通信処理を別スレッドで開始する
	private void startTask(int type) {
		// Task codes are 0 for the price list, 1 for a purchase and 2 for a restore; run switches
		// on this value.
		this.task = type;
		// State is set to running before the thread starts, so the next updateState never sees
		// idle even if run has not begun yet.
		this.state = PAY_RUNNING;
		this.errorText = null;
		this.frameCount = 0;
		this.worker = new Thread(this);
		this.worker.start();
	}

	// カーソルが表示範囲に入るよう先頭を合わせる
	private void updateScroll(int count, int pageSize, int index) {
		// Keeps index inside a window of six rows starting at scrollTop. With count 10, top 0 and
		// index 7, 7 >= 6 gives top 2, so rows 2 to 7 show. With count 4 and top 2, the while loop
		// lowers top to 0 because fewer than six items fit below it. A count of 0 leaves scrollTop
		// unchanged.
		int scrollTop = this.scrollTop;
		if (count > 0) {
			if (index >= scrollTop + 6) {
				scrollTop = index - 5;
			}
			if (index < scrollTop) {
				scrollTop = index;
			}
			while (scrollTop > 0 && count < scrollTop + 6)
				scrollTop--;
		}
		this.scrollTop = scrollTop;
	}

	// 高さ52の青いグラデーションを4ドットずつ塗る
	private static void drawGradient(Canvas2 c, int x, int y, int w) {
		// A zero or negative width draws nothing and leaves the canvas colour untouched.
		if (w <= 0) {
			return;
		}
		// The 52 px height is drawn as 13 bands of 4 px; red and green rise each band while blue
		// stays 255, so the last band is about rgb(121, 220, 255) and the clamps do not come into
		// play.
		int limit = y + 52;
		double red = 12.0d;
		double green = 175.0d;

		int offset = y;
		while (offset < limit) {
			// 各成分を0～255に丸める
			if (red > 255.0d)
				red = 255.0d;
			if (red < 0.0d)
				red = 0.0d;
			if (green > 255.0d)
				green = 255.0d;
			if (green < 0.0d)
				green = 0.0d;

			c.setColor(Canvas2.rgb((int) red, (int) green, 255));

			int chunk;
			// The last band is cut short only when the remaining height is under 4 px, so the fill
			// never passes y + 52.
			if (offset + 4 > limit) {
				chunk = limit - offset;
			} else {
				chunk = 4;
			}
			c.fillRect(x, offset, w, chunk);
			offset += chunk;
			red += 9.142857142857142d;
			green += 3.7857142857142856d;
		}
	}

	private static void drawDottedLine(Canvas2 c, int x, int y, int limit,
			int y2, int color) {
		// Draws a short segment every 3 px from x up to, but not including, limit; with x 0 and
		// limit 7 segments start at 0, 3 and 6.
		c.setColor(color);
		int gap = 3;
		int dotW = 1;
		int pos = x;
		while (pos < limit) {
			c.drawLine(pos, y, pos + dotW, y2);
			pos += gap;
		}
	}

	// パネルを描画する
	private static void drawPanel(Canvas2 c, int x, int y, int w, int h,
			int outer, int inner, int fill) {
		// An outline in outer, a second outline 1 px in with inner, then a fill 2 px in with
		// fill. For w 204 and h 18 that is outlines of 203×17 and 201×15 and a 200×14 fill.
		outlineRect(c, x, y, w - 1, h - 1, outer);
		outlineRect(c, x + 1, y + 1, w - 3, h - 3, inner);
		fillRect(c, x + 2, y + 2, w - 4, h - 4, fill);
	}

	// 選択肢のテキストを描画して範囲を返す
	private int[] layoutText(Canvas2 c, String text, int cx, int top,
			int anchor, boolean selected, int pad, boolean highlight) {
		// Passes this form and the blink counter to gameState.drawChoice so a selected choice can
		// blink, and returns the bounds drawChoice reports, which callers reuse as touch areas.
		return gameState.drawChoice(c, text, cx, top, 2, selected, pad,
				highlight, this, blinkTick);
	}

	/**
	 * This helper outlines the rectangle; fillRect below is the one that fills.
	 */
	private static void outlineRect(Canvas2 c, int x, int y, int w, int h, int col) {
		c.setColor(col);
		c.drawRect(x, y, w, h);
	}

	/**
	 * Sets the colour and then fills; used for row highlights and panel interiors.
	 */
	private static void fillRect(Canvas2 c, int x, int y, int w, int h, int col) {
		c.setColor(col);
		c.fillRect(x, y, w, h);
	}

	/**
	 * Returns the result of the last open or close call, or true when nothing was opened or
	 * closed.
	 */
	private boolean updateState() throws IOException, InterruptedException {
		boolean ok = true;
		SaveManager saveManager = SaveManager.getInstance();
		// The first update clears paused, so render starts drawing only after state and items have
		// been handled once.
		this.paused = false;

		if (state != PAY_IDLE) {
			// After a price fetch finishes, the frame thread sleeps until 350 ms have passed since
			// run recorded startTime, so the connecting overlay does not flash.
			if (state != PAY_RUNNING && task == 0) {
				// 通信表示が一瞬で消えないよう待つ
				long remain = 350L - (System.currentTimeMillis() - this.startTime);
				if (remain > 0L) {
					Thread.sleep(remain);
				}
			}
			// While the task runs, only frameCount advances and keys are ignored; render pauses
			// the game loop at frame 1 and draws the overlay from frame 2.
			if (state == PAY_RUNNING) {
				frameCount++;
				return ok;
			}
			// 通信が終わったら入力を戻す
			GameLoop.getInstance().setPaused(false);
			if (state == PAY_DONE) {
				this.state = PAY_IDLE;
				// A finished price fetch rebuilds the list only in list mode; a confirm form goes
				// on to handle keys in the same frame.
				if (this.task == 0) { // 価格一覧の取得
					if (this.mode == MODE_ITEM_LIST) {
						loadItems();
					}
				} else {
					// A finished purchase closes the confirm form; the list that opened it still
					// holds confirmForm and reloads its items on its next update.
					if (this.task == 1) { // 購入
						return close();
					}
					if (this.task == 2) { // 復元
						SessionManager session = SessionManager.getInstance();
						// Walks the returned codes from last to first, adds each valid Product to
						// the session, then reloads the save and commits the session.
						for (int i = this.itemCodes.length - 1; i >= 0; i--) {
							Product item = new Product(this.itemCodes[i]);
							if (item.isValid())
								session.add(item);
						}
						saveManager.load();
						session.commit(true);
						return ok;
					}
				}
			} else if (state == PAY_FAILED) {
				this.state = PAY_IDLE;
				// The first price-fetch failure in the list opens four explanation windows,
				// records the flag and closes the shop; later failures skip this branch.
				if (this.task == 0 && this.mode == MODE_ITEM_LIST && !saveManager.hasFlag(FLAG_ERROR_SHOWN)) {
					open(SubForm.createTextWindow(4, TextUtil
							.localize("おっと…<br>本部との<co=60,100,200>通信に失敗</co>してしまいました。")));
					open(SubForm.createTextWindow(4, TextUtil
							.localize("電波や通信の状態を確認して<br>もう一回お店に来ると…")));
					open(SubForm.createTextWindow(4, TextUtil
							.localize("本来のステキな商品が陳列されますよ。")));
					open(SubForm.createTextWindow(4, TextUtil
							.localize("というわけで…<br>またお待ちしています。")));
					saveManager.addFlag(FLAG_ERROR_SHOWN);
					return close();
				}
				// A restore that fails while HttpClient reports status 210 shows the server's own
				// error message instead of the generic error form.
				if (this.task == 2 && HttpClient.getStatus() == 210) {
					return open(SubForm.createMessage(HttpClient.getErrorMessage()));
				}
				// A failed price fetch closes this form before the generic error form is opened; a
				// failed purchase only closes.
				if (this.task == 0) {
					close();
				}
				// 購入の失敗は閉じるだけ、それ以外はエラーメッセージを表示
				return this.task == 1 ? close() : open(new BillingForm(MODE_ERROR));
			}
		}

		// 2方向以上の同時押しを抑止
		int pressed = uiManager.isHeld(KEY_UP) ? 1 : 0;
		if (uiManager.isHeld(KEY_DOWN)) {
			pressed++;
		}
		if (uiManager.isHeld(KEY_LEFT)) {
			pressed++;
		}
		// Counts the held directions and clears all keys when two or more are held, so up plus
		// right (a count of 2) moves nothing that frame.
		if ((uiManager.isHeld(KEY_RIGHT) ? pressed + 1 : pressed) > 1) {
			uiManager.clearKeys();
		}
		// Wraps before Integer.MAX_VALUE so the counter never becomes negative.
		this.blinkTick = ((this.blinkTick + 1) % Integer.MAX_VALUE);

		// Anims 6 and 7 advance every frame in every mode; anim 6 is the cursor marker drawn in
		// the list.
		gameState.spriteSheet.anims[6].tick();
		gameState.spriteSheet.anims[7].tick();

		if (this.mode == MODE_GUIDE) {
			this.animTimer = ((this.animTimer + 1) % Integer.MAX_VALUE);

			int index = this.pageIndex;
			if (uiManager.isPressed(KEY_SELECT) || uiManager.isRepeat(KEY_RIGHT)) {
				// Pages wrap in both directions; with 3 pages, right from page 2 gives 0 and left
				// from page 0 gives (0 - 1 + 3) % 3 = 2.
				this.pageIndex = ((this.pageIndex + 1) % this.helpTexts.length);
			}

			if (uiManager.isRepeat(KEY_LEFT)) {
				this.pageIndex = ((this.pageIndex - 1 + this.helpTexts.length) % this.helpTexts.length);
			}

			// The text is reset and laid out again only when the page actually changed this frame.
			if (index != this.pageIndex) {
				this.textView.setText(this.helpTexts[this.pageIndex]);
				this.textView.layout();
			}

			if (gameState.isCommandOrKey(CMD_BACK, KEY_SELECT)) {
				ok = close();
			}
		} else if (this.mode == MODE_ERROR) { // エラーメッセージ
			if (uiManager.isPressed(KEY_SELECT) || gameState.isCommand(CMD_BACK)) {
				ok = close();
			}
		} else if (this.mode == MODE_ITEM_LIST) { // チケットショップの一覧
			// A non-null confirmForm means a confirm screen was opened from this list. The list is
			// rebuilt on the next update so stock and price changes show, then the reference is
			// dropped.
			if (this.confirmForm != null) {
				loadItems();
				this.confirmForm = null;
			}
			// Phase 0 greets on the first frame, phase 1 starts the price fetch on the next frame
			// unless agreed is set, and later phases handle list input.
			if (this.phase == 0) { // 挨拶を表示する
				this.phase += 1;

				if (!saveManager.hasFlag(FLAG_INTRO_SHOWN)) {
					open(SubForm.createTextWindow(4,
							TextUtil.localize("ここは、世界的に見て超レアな<br>｢チケット｣を売るお店ですよ。")));
					open(SubForm.createTextWindow(4, TextUtil
							.localize("なかなかの金額だからよく考えて買っていってくださいね。")));
					open(SubForm.createTextWindow(4, TextUtil.localize("フフフ。")));
					saveManager.addFlag(FLAG_INTRO_SHOWN);

					// A failed save is ignored; the flag stays set in memory, so the long greeting
					// is not repeated in this session.
					try {
						saveManager.save();
					} catch (Exception e) {
					}
				} else {
					open(SubForm.createTextWindow(4, TextUtil.localize("フフフ<br>いらっしゃい。")));
				}
			} else {
				if (this.phase == 1) { // 価格一覧の取得
					this.phase += 1;

					if (!this.agreed) {
						startTask(0);
						return ok;
					}
				}

				// Until loadItems has run, items is null and the list ignores every key, including
				// back.
				if (this.items != null) {
					int max = this.items.length;
					if (max > 0) { // カーソル操作
						if (uiManager.isRepeat(KEY_UP)) {
							// The cursor wraps: with 5 items, up from 0 gives (0 - 1 + 5) % 5 = 4.
							this.cursor = ((cursor - 1 + max) % max);
						} else if (uiManager.isRepeat(KEY_DOWN)) {
							this.cursor = ((cursor + 1) % max);
						}
						updateScroll(max, 6, this.cursor);
					}

					if (uiManager.isPressed(KEY_SELECT)) { // 項目を選択
						// The range check is needed because setOption can set the cursor from
						// touch input to any value.
						if (this.cursor >= 0 && this.cursor < this.items.length) {
							ShopItem item = this.items[this.cursor];
							if (item.getStatus() == 1) { // 売り切れ
								String text = TextUtil
										.localize("あー、残念ながら<br>そちらは<co=60,100,200>売り切れ</co>です。<br>他の商品もご覧下さいませ。");
								ok = open(SubForm.createTextWindow(4, text));
							} else if (item.getType().equals("ticket")
									&& gameState.playerResources.getStamina()
											+ item.getAmount() > 999) {
								// チケットが上限を超えてしまう場合
								String text = TextUtil
										.localize("チケットが最大の<0>枚を超えてしまいます。");
								// Builds the limit text by grouping digits in threes from the
								// right; 999 has three digits, so no comma is added, while 1234
								// would become 1,234.
								boolean negative = 999L < 0L;
								String digits = "" + (negative ? -999L : 999L);
								String grouped = "";
								int pos = digits.length() - 1;
								int count = 0;
								while (pos >= 0) {
									if (count > 0 && count % 3 == 0) {
										grouped = "," + grouped;
									}
									grouped = digits.charAt(pos) + grouped;
									pos--;
									count++;
								}
								if (negative) {
									grouped = "-" + grouped;
								}
								// The grouped number is passed to StringUtil.format along with the
								// message that carries the <0> placeholder.
								ok = open(SubForm.createTextWindow(0, StringUtil.format(text, grouped)));
							} else {// 確認画面へ
								// The real-money warning is shown once and then saved as a flag;
								// save errors are ignored as in the greeting.
								if (!(saveManager.hasFlag(FLAG_WARNING_SHOWN))) {
									open(SubForm.createTextWindow(4,
											TextUtil.localize("おや、お目が高いですね。")));
									open(SubForm
											.createTextWindow(4, TextUtil
													.localize("こちらは<co=60,100,200>現実のお金で購入する</co>ステキな商品です。")));
									open(SubForm
											.createTextWindow(4, TextUtil
													.localize("ちびっこは、<co=60,100,200>保護者の方</co>に確認してから購入するようにして下さいね。フフフ。")));
									saveManager.addFlag(FLAG_WARNING_SHOWN);
									try {
										saveManager.save();
									} catch (Exception e) {
									}
								}

								// The confirm form is marked agreed so its init does not start
								// another price fetch, and the reference is kept so this list
								// reloads when it returns.
								this.confirmForm = new BillingForm(MODE_ITEM_CONFIRM);
								this.confirmForm.selectedItem = item;
								this.confirmForm.agreed = true; // 同意済みにする
								ok = open(this.confirmForm);
							}
						}
					} else if (gameState.isCommand(CMD_BACK)) { // 店を出る
						// The longer farewell is shown only the first time; either way the shop
						// closes in the same frame.
						if (!(saveManager.hasFlag(FLAG_LEAVE_SHOWN))) {
							open(SubForm.createTextWindow(4, TextUtil
									.localize("これからいつでもお店はありますからいつでも来て下さいね。")));
							saveManager.addFlag(FLAG_LEAVE_SHOWN);
							try {
								saveManager.save();
							} catch (Exception e) {
							}
						} else {
							open(SubForm.createTextWindow(4, TextUtil
									.localize("フフフ<br>また来てくださいね。")));
						}
						ok = close();
					} else if (gameState.isCommand(CMD_RESTORE)) { // ショップコードによる復元
						// Soft keys and key state are cleared while the code is typed in; finally
						// restores this mode's labels from offsets even if input throws.
						setSoftKeys("", "");
						this.uiManager.clearKeys();
						inputText = null;
						try {
							NameInputScreen formScreen = new NameInputScreen(TextUtil
									.localize("サポート専用\nｼｮｯﾌﾟｺｰﾄﾞを入力して下さい"),
									"", TextUtil.localize("ｼｮｯﾌﾟｺｰﾄﾞ"));
							inputText = formScreen.requestInput(this.uiManager);
						} finally {
							setSoftKeys(GameMenuScreen.softKeyLabels[offsets[this.mode][0]],
									GameMenuScreen.softKeyLabels[offsets[this.mode][1]]);
						}

						// A null or empty code starts no task and leaves the list as it was.
						if (inputText != null) {
							if (inputText.length() > 0) {
								startTask(2);
							}
						}
					}
				}
			}
		} else if (this.mode == MODE_ITEM_CONFIRM) { // アイテムの購入確認
			// 上下キーで選択肢操作
			if (uiManager.isRepeat(KEY_UP)) {
				// Two choices, 0 for the terms and 1 for buying; both up and down simply toggle
				// between them.
				this.cursor = ((cursor - 1 + 2) % 2);
			} else if (uiManager.isRepeat(KEY_DOWN)) {
				this.cursor = ((cursor + 1 + 2) % 2);
			}

			if (uiManager.isPressed(KEY_SELECT)) { // 選択肢毎に処理(0:規約を読む 1:購入)
				if (this.cursor == 0) { // 利用規約を表示する
					// The guide form opens the terms page from its init and closes itself there.
					ok = open(new BillingForm(MODE_GUIDE));
				} else if (cursor == 1) { // 購入
					startTask(1);
				}
			} else if (gameState.isCommand(CMD_BACK)) {
				ok = close();
			}
		} else if (this.mode == MODE_ITEM_ADD) { // アイテムの報告
			// The sound plays on the first frame; the counter then rises until the effect wait,
			// and anim 10 advances only after that.
			if (this.animTimer == 0) {
				gameState.playSound(3);
			}
			this.animTimer = ((this.animTimer + 1) % Integer.MAX_VALUE);
			if (this.animTimer >= EFFECT_WAIT) {
				gameState.spriteSheet.anims[10].tick();
			}

			if (gameState.isCommandOrKey(CMD_BACK, KEY_SELECT)) {
				// The first press before the wait skips to the end of the effect; a later press
				// delivers the product and closes.
				if (this.animTimer < EFFECT_WAIT) {
					// 演出を飛ばす
					this.animTimer = EFFECT_WAIT;
				} else {
					Ads.getInstance().deliver(this.product);
					ok = close();
				}
			}
		} else if (this.mode == MODE_CONNECT) { // お店の選択
			if (uiManager.isRepeat(KEY_UP)) {
				this.cursor = ((cursor - 1 + 2) % 2);
			} else if (uiManager.isRepeat(KEY_DOWN)) {
				this.cursor = ((cursor + 1 + 2) % 2);
			}

			if (uiManager.isPressed(KEY_SELECT)) {
				// Only cursor 1 opens the ticket shop; cursor 0 just closes this form, as does
				// back.
				if (this.cursor != 0) { // チケットショップ
					open(new BillingForm(MODE_ITEM_LIST));
				}
				ok = close();
			} else if (gameState.isCommand(CMD_BACK)) {
				ok = close();
			}
		}
		return ok;
	}

	// ソフトキーの表示を状態に合わせる
	private void applyLayout() {
		// While a task runs, both labels use index 0; when idle, the mode's row in offsets picks
		// the left and right labels.
		int leftKey = GameMenuScreen.softKeyLabels.length > 0 ? offsets[this.mode][0] : 0;
		int rightKey = 0;

		if (this.state != PAY_IDLE) {
			leftKey = 0;
		} else {
			rightKey = offsets[this.mode][1];
		}
		setSoftKeys(GameMenuScreen.softKeyLabels[leftKey], GameMenuScreen.softKeyLabels[rightKey]);
	}

	// 同じグループの商品をまとめて一覧を作る
	private void loadItems() {
		// Builds the displayed list with one entry per group. An item with rank -1 forms its own
		// group; a ranked item joins the group of the first earlier ranked item with an equal
		// getGroup string. For A(group "x", rank 1), B(rank -1) and C(group "x", rank 2), A and C
		// form group 0 and B forms group 1.
		ShopItem[] allItems = Ads.getInstance().getItems();
		int[] groups = new int[allItems.length];
		for (int i = 0; i < groups.length; i++) {
			groups[i] = -1;
		}

		int groupCount = 0;
		for (int i = 0; i < allItems.length; i++) {
			// Minus one means no earlier item has claimed this index, so it starts a new group
			// numbered in order of first appearance.
			if (groups[i] == -1) {
				if (allItems[i].getRank() != -1) { // グループ設定がある場合

					for (int j = i + 1; j < allItems.length; j++) {
						if (allItems[j].getRank() != -1) {
							if (allItems[i].getGroup().equals(allItems[j].getGroup())) {
								groups[j] = groupCount;
							}
						}
					}
				}
				groups[i] = groupCount;
				groupCount++;
			}
		}

		// 表示リストデータを構築する
		Vector shown = new Vector();
		// 各グループの対象だけを集める
		for (int i = 0; i < groupCount; i++) {
			int minForSale = Integer.MAX_VALUE;
			int maxSoldOutRank = Integer.MIN_VALUE;
			ShopItem purchasable = null;
			ShopItem soldOut = null;
			for (int j = 0; j < groups.length; j++) {
				if (groups[j] != i) {
					continue;
				}
				ShopItem item = allItems[j];
				// Status 0 counts as on sale and any other status as sold out; the strict
				// comparisons keep the first item found when ranks tie.
				if (item.getStatus() == 0) {// 販売中のもの
					// ランクが最も低いものを表示対象とする
					if (item.getRank() < minForSale) {
						minForSale = item.getRank();
						purchasable = item;
					}
				}
				if (item.getStatus() != 0) { // 売り切れのもの
					if (item.getRank() > maxSoldOutRank) { // ランクが最も高いもの
						maxSoldOutRank = item.getRank();
						soldOut = item;
					}
				}
			}

			// A group shows its lowest-ranked on-sale item, and falls back to its highest-ranked
			// sold-out item only when nothing in it is on sale.
			if (purchasable != null) {// 販売中のもの
				shown.addElement(purchasable);
			} else if (soldOut != null) {
				// 売り切れの中で最もランクが高いもの
				shown.addElement(soldOut);
			}
		}

		this.items = new ShopItem[shown.size()];
		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = ((ShopItem) shown.elementAt(i));
		}

		// With an empty list the cursor first becomes 0 and then 0 - 1 = -1, so no row is
		// highlighted or selectable.
		if (this.cursor < 0) { // カーソル
			this.cursor = 0;
		}

		if (this.cursor > this.items.length - 1) {
			this.cursor = (this.items.length - 1);
		}
		updateScroll(this.items.length, 6, this.cursor);
	}

	@Override
	public final int getOption(int what, int arg) {
		// The low 16 bits are masked off, so OPT_ITEM_SLOT | 3 still matches OPT_ITEM_SLOT; other
		// groups reach super with those bits removed.
		int group = ~0xffff & what;
		switch (group) {
		case OPT_TARGET:
			return cursor;
		case OPT_ITEM_SLOT:
			return scrollTop;
		default:
			return super.getOption(group, arg);
		}
	}

	@Override
	public final void render(Canvas2 c) throws Exception {
		super.render(c);
		int ox = this.baseX;
		int oy = this.baseY;
		// The origin adds the mode's third offsets value when the bottom screen is the card battle
		// view, and centres a 240 by 240 area on larger screens; for 480 by 320 that adds 120 and
		// 40.
		if (this.loop.getScreen(0) == gameState.cardBattleView) oy += BillingForm.offsets[this.mode][2];
		if (this.screenInfo.getWidth() > 240 || this.screenInfo.getHeight() > 240) {
			ox += (this.screenInfo.getWidth() - 240) / 2;
			oy += (this.screenInfo.getHeight() - 240) / 2;
		}
		c.setOrigin(ox, oy);
		try {
			if (this.paused) {
				// Returning here still runs the finally block, so the origin is reset even when
				// nothing is drawn.
				return;
			}

			// 手前にメッセージ以外の画面があれば描画しない
			boolean visible;
			// When another screen is on top, this form is drawn only if that screen is a SubForm
			// that is a special dialog or has this mode as its screenType, and every screen below
			// it down to this one is a special-dialog SubForm.
			if (!GameMenuScreen.isTop(this)) {
				visible = true;
				Screen topform = this.loop.getCurrent();
				if (topform.getType() != SID_SUB) {
					visible = false;
				} else {
					SubForm sub = ((SubForm) topform);
					if ((sub.isSpecialDialog() || sub.screenType == this.mode)) {

						for (int i = this.loop.stackSize() - 2; i >= 0; i--) {
							topform = this.loop.getScreen(i);
							if (topform == this)
								break;

							if (topform.getType() != SID_SUB
									|| !((SubForm) topform).isSpecialDialog()) {
								visible = false;
								break;
							}
						}
					} else {
						visible = false;
					}
				}
			} else {
				visible = true;
			}

			if (visible && this.isCurrent()) {
				if (this.state == PAY_IDLE) { // 通常の描画
					if (this.mode == MODE_GUIDE) { // 購入の注意点
						// The title shows the page as position over total, for example 2/5.
						drawPanelSimple(c, 180, 180, TextUtil.localize("購入の注意点") + " "
								+ (this.pageIndex + 1) + "/"
								+ this.helpTexts.length, 7, 25, 9, 3);
						gameState.drawFrame(c, 37, 55, 203, 202);

						this.textView.paint(c, 48.0f, 70.0f);
					} else if (this.mode == MODE_ERROR) { // メッセージ出力
						gameState.drawWindow(c, 190, 180, TextUtil.localize("メッセージ"));

						gameState.drawFrame(c, 34, 54, 206, 181);

						this.textView.paint(c, 40.0f, 68.0f);

						int bottom = 189;

						layoutText(c, TextUtil.localize("了解"), 120, bottom, 2, true, 1, true);
						Sound.setMode(4);
					} else if (this.mode == MODE_ITEM_LIST) { // チケットショップの一覧
						int[] bounds = drawPanelSimple(c, 222, 191, TextUtil.localize("チケットショップ"), 9, 21, 23, 0);

						// 見出しの帯
						drawPanel(c, bounds[3] + 9, bounds[0] + 4, 204, 18,
								Canvas2.rgb(28, 64, 0),
								Canvas2.rgb(115, 196, 1),
								Canvas2.rgb(55, 123, 0));
						String text = TextUtil.localize("いらっしゃいませ");

						c.setColorRgb(255, 251, 240);

						c.drawString(text, 120.0f, bounds[0] + 7, 2);

						// 価格が未取得の販売中アイテムがあれば価格を伏せる
						boolean hidePrices = false;

						if (this.items != null) {
							for (int i = 0; i < this.items.length; i++) {
								if (this.items[i].getStatus() == 0
										&& this.items[i].getPrice().length() == 0) {
									hidePrices = true;
								}
							}
						}

						drawPanel(c, bounds[3] + 8, bounds[0] + 23, 206, 110, Canvas2.rgb(212, 216, 231), Canvas2.rgb(176, 185, 206), Canvas2.rgb(255, 255, 255));
						fillRect(c, bounds[3] + 133, bounds[0] + 25, 77, 106, Canvas2.rgb(221, 224, 228));

						int maxDisplay = this.items != null ? this.items.length	: 0;
						int maxPageSize = 6;
						if (maxDisplay > 0) {
							// The scroll touch area is added only when there are items, and is
							// given the item count, the page size of 6 and OPT_TARGET.
							Sound.addAreaWithEffect(c, 12, bounds[1] - 6, bounds[0] + 25, 3, 107, OPT_ITEM_SLOT, HitArea.of(new int[] { maxDisplay, maxPageSize, OPT_TARGET }));
						}
						int y = bounds[0] + 27;

						// Draws up to six rows from scrollTop and stops at the end of the items;
						// the highlight is filled before the item check.
						for (int i = this.scrollTop; i < this.scrollTop + 6; i++) { // 商品
							if (i == this.cursor) { // 選択中の背景
								fillRect(c, bounds[3] + 12, y, 198, 16, Canvas2.rgb(144, 229, 201));
							}
							if ((this.items != null) && (i < this.items.length)) {
								int iconWidth = 20;

								ShopItem item = this.items[i];
								// Ticket names are split on "|": parts[0] is drawn before the
								// amount and parts[1] after it, so a ticket name needs at least
								// two parts here.
								if (item.getType().equals("ticket")) { // チケットの場合
									// Outside Japanese, the second name part shifts 20 px right
									// and the amount 35 px left, following what each language
									// needs.
									int iconOffsetX = LocaleUtil.isJapanese() ? 0 : 20;
									imageSheet.draw(c, bounds[3] + 20, y, 2, 0);

									String[] parts = StringUtil.split(item
											.getName(), "|");
									c.setColorRgb(79, 79, 79);
									TextStyle st = TextStyle.of(",+40,");
									c.drawString(st, parts[0], bounds[3] + 22
											+ iconWidth, y + 2, 1);

									int x0 = bounds[3] + 121 - 73 + 22 + iconWidth + iconOffsetX;
									gameState.drawNumber(c, 12, item.getAmount(), (LocaleUtil.isJapanese() ? 0 : -35) + x0, y + 3, 4);
									c.setColorRgb(79, 79, 79);
									c.drawString(parts[1], iconOffsetX + (bounds[3] + 50 + 22 + iconWidth), y + 2, 1);
								} else { // 通常の名前
									c.setColorRgb(79, 79, 79);
									c.drawString(item.getName(), bounds[3] + 22 + iconWidth, y + 2, 1);
								}

								if (item.getStatus() != 0) {  // 売り切れ
									c.setColorRgb(255, 0, 0);
									c.drawString(TextUtil.localize("売り切れ"), bounds[3] + 192, y + 3, 4);
								} else {
									c.setColorRgb(248, 248, 251);
									if ((item.getPrice().length() > 0) && !hidePrices) {
										c.drawStringOutlined(item.getPrice(), bounds[3] + 192, y + 3, Canvas2.rgb(29, 73, 156), 4);
									} else {
										c.drawStringOutlined("･･･", bounds[3] + 192, y + 3, Canvas2.rgb(29, 73, 156), 4);
									}
								}
								// Each row's touch area carries its row index in the low bits of
								// its tag.
								Sound.addAreaWithEffect(c, 11, bounds[3] + 12, y, 198, 16, PART_TOUCH_AREA | i,
										HitArea.create(16).margin(40, 0, 10, 10));

								if (i == this.cursor) {
									gameState.spriteSheet.anims[6].draw(
											c,
											bounds[1] - 12,
											y + 10,
											gameState.spriteSheet.image);
								}

								// Separators are drawn under the first five visible rows only, so
								// the sixth row has no line below it.
								if (i - this.scrollTop < 5) {
									drawDottedLine(c, bounds[3] + 12, y + 16, bounds[1] - 13, y + 16,
											Canvas2.rgb(178, 198, 213));
								}

								// Rows are 17 px apart: 16 px for the row and 1 px for the
								// separator.
								y += 16 + 1;
							} else {
								break;
							}
						}

						gameState.drawFrame(c, bounds[3] + 8, bounds[0] + 117 + 17, bounds[3] + 8 + 205, bounds[0] + 117 + 37 + 17);

						String itemDetailText = TextUtil.localize("ﾌﾌﾌﾌ。\nどれにします");
						// Shows the cursor item's description when it has one, otherwise the
						// default shop line.
						if (this.items != null && this.cursor >= 0 && this.cursor < this.items.length && this.items[this.cursor].getDescription().length() > 0) {
							itemDetailText = this.items[this.cursor].getDescription();
						}
						TextWindow.drawWrapped(c, itemDetailText, bounds[3] + 8, bounds[0] + 117 + 17, 190.0f, 38.0f, Canvas2.rgb(37, 35, 54), 5, 34);

						// The clip stops 168 px below the panel top, so the decoration image is
						// cut at the panel edge.
						c.setClip(0.0f, bounds[0], this.screenInfo.getWidth(), 168.0f);
						imageSheet.draw(c, bounds[3] + 200, bounds[0] + 159 + 16, 0, 1);
						c.resetClip();
					} else if (this.mode == MODE_ITEM_CONFIRM) { // アイテムの購入確認
						// パネル表示
						int[] bounds = drawPanelSimple(c, 222, 191, TextUtil.localize("アイテムの購入"), 9, 21, 25, 4);

						c.setColorRgb(55, 55, 55);
						int y = bounds[0] + 5;
						{
							String title = TextUtil.localize("利用規約を読む(必読)");
							// Choice 0 is the terms and its touch tag is also 0, matching the
							// cursor values used in updateState.
							int[] textBounds = layoutText(c, title, 120, y, 2, this.cursor == 0, 10, this.cursor == 0);
							Sound.addAreaWithEffect(c, 3, textBounds[0], textBounds[1], textBounds[2], textBounds[3],
									PART_TOUCH_AREA | 0,
									HitArea.create(256)
											.bounds(new int[] { textBounds[0], textBounds[1], textBounds[2], textBounds[3] })
											.margin(20, 20, 20, 20));
						}

						int sec1Y = bounds[6] + 4 + 8;
						int lineW;
						int left;
						// Japanese text gets a 193 px box at x 23, other languages a 197 px box at
						// x 21.
						if (!LocaleUtil.isJapanese()) {
							lineW = 197;
							left = 21;
						} else {
							lineW = 193;
							left = 23;
						}
						c.setColor(Canvas2.rgb(19, 73, 130));
						c.drawRect(left, sec1Y, lineW - 1, 53.0f);
						// Moving left by one and passing lineW - 2 keeps the gradient inside the 1
						// px border.
						left++;

						drawGradient(c, left, sec1Y + 1, lineW - 2);
						// The clip height works out to sec1Y + 53, so the images drawn next stay
						// inside the framed box.
						c.setClip(0.0f, 0.0f, this.screenInfo.getWidth(), sec1Y + 1 + 54 - 2);

						imageSheet.draw(c, bounds[9] + 68, bounds[6] + 64 + 10, 4);
						imageSheet.draw(c, bounds[9] + 84, bounds[6] + 64 + 10, 3);
						imageSheet.draw(c, bounds[3] + 128, bounds[6] + 64 + 9, 0, 1);
						c.resetClip();

						int boxX = bounds[9] + 35;
						int edgeColor = Canvas2.rgb(79, 79, 79);
						int fillColor = Canvas2.rgb(236, 241, 249);
						outlineRect(c, boxX, 87, 131, 20, edgeColor);
						fillRect(c, boxX + 1, 87 + 1, 131 - 1, 20 - 1, fillColor);

						int rowY = sec1Y + 6;
						int ly = rowY + 3 + 9;
						// Ticket names here use parts[2], so a ticket name needs at least three
						// "|"-separated parts for this form.
						if (this.selectedItem.getType().equals("ticket")) {
							imageSheet.draw(c, boxX + 4, rowY + 9, 2, 0);
							String[] parts = StringUtil.split(this.selectedItem
									.getName(), "|");
							int x = boxX + 4 + 18 + 3;
							gameState.drawNumber(c, 12, this.selectedItem.getAmount(), x, ly + 1, 1);
							c.setColorRgb(79, 79, 79);
							TextStyle st = TextStyle.of("10,,+2");
							String sData = parts[2];
							// The text after the amount is placed 9 px per digit to the right; an
							// amount of 100 gives 27 px past the icon.
							int nameX = String.valueOf(this.selectedItem.getAmount()).length() * 9
									+ (boxX + 4 + 18);
							c.drawString(st, sData, (LocaleUtil.isJapanese() ? 3 : 5) + nameX, ly, 1);
						} else {
							c.setColorRgb(79, 79, 79);
							TextStyle st = TextStyle.of("10,+70,+3");
							String sData = this.selectedItem.getName();
							c.drawString(st, sData, boxX + 4, ly, 1);
						}

						c.setColorRgb(248, 248, 251);
						// The price is drawn only once it is known; until then that space stays
						// empty.
						if (this.selectedItem.getPrice().length() > 0) {
							String kakaku = this.selectedItem.getPrice();
							int x = bounds[9] + 162;
							c.drawStringOutlined(kakaku, x, ly, Canvas2.rgb(29, 73, 156), 4);
						}

						int noteY = bounds[6] + 59 + 8;
						{
							drawPanel(c, 23, noteY, lineW, 46, Canvas2.rgb(7, 57, 159), Canvas2.rgb(206, 217, 152), Canvas2.rgb(114, 140, 174));
							String noteText = TextUtil.localize("規約に同意してﾏｰｹｯﾄへ移動");
							c.setColorRgb(255, 251, 240);
							c.drawString(TextStyle.of("10,,+1"), noteText, 120.0f, noteY + 8 + 14, 2);
						}

						c.setColorRgb(55, 55, 55);
						int buyY = bounds[8] + 4;
						// The buy label drops the agreement wording when this form was opened as
						// already agreed.
						String nextText = this.agreed ? TextUtil.localize("買いに行く")
								: TextUtil.localize("規約に同意して買いに行く");
						{
							int[] textBounds = layoutText(c, nextText, 120, buyY + 2, 2, this.cursor == 1, 10, this.cursor == 1);
							Sound.addAreaWithEffect(c, 3, textBounds[0], textBounds[1], textBounds[2], textBounds[3],
									PART_TOUCH_AREA | 1,
									HitArea.create(256)
											.bounds(new int[] { textBounds[0], textBounds[1], textBounds[2], textBounds[3] })
											.margin(20, 20, 20, 20));
						}
					} else if (this.mode == MODE_ITEM_ADD) { // アイテムの報告
						int[] bounds = drawPanelSimple(c, 214, 118, TextUtil.localize("報告"), 6, 4, 7, 4);
						imageSheet.draw(c, bounds[9] + 4, bounds[6] + 6, 5, 0);
						int animX = bounds[9] + 46;
						int animY = bounds[6] + 70;
						// The frame page stays 0 until the timer reaches 20, then follows the
						// timer modulo the frame count.
						int animPage = this.animTimer >= 20 ? this.animTimer : 0;
						int frames = imageSheet.anims[7].frameCount();
						imageSheet.anims[7].draw(c, animX, animY, imageSheet.image, animPage % frames);
						int startX = bounds[9] + 14 + 10;
						int startY = bounds[6] + 15;
						imageSheet.draw(c, startX, startY, 2);
						imageSheet.draw(c, startX + 20, startY + 3, 8);

						// From frame 4 to 19 an overlay steps through images 0 to 3, one every 4
						// frames, and frame 4 plays the sound again.
						if (this.animTimer >= 4 && this.animTimer < 4 + 16) {
							int artype = (this.animTimer - 4) / 4;
							imageSheet.draw(c, startX + 8, startY + 8, 9, artype);
							if (this.animTimer == 4) {
								gameState.playSound(3);
							}
						}

						{
							int slideX = 0;
							int textY = bounds[6] + 41 - 25;
							c.setColorRgb(0, 128, 255);
							// The message slides in from -80 px to its place over the first 10
							// frames.
							if (this.animTimer < 10) {
								slideX = Easing.interpolate(-80, 0, 10, this.animTimer,
										-80);
							}
							c.setClip(117.0f, textY, 100.0f, 16.0f);
							// A message with no "|" is drawn as it is; otherwise the localized
							// first part, the product name and the localized second part are
							// joined.
							String[] parts = StringUtil.split(SafeString.unwrap(product.message), "|");
							String sData;
							if (parts.length == 1) {
								sData = parts[0];
								c.drawString(sData, slideX + (117 + 50), textY, 2);
							} else {
								// 前置テキスト + アイテム名 + 後置テキスト
								sData = TextUtil.localize(parts[0]) + product.name + TextUtil.localize(parts[1]);
								c.drawString(sData, slideX + (117 + 50), textY, 2);
							}
						}
						c.resetClip();

						// From frame 25 the clip grows 1 px per frame, capped at the screen
						// bottom, so the text is revealed from the top down.
						if (this.animTimer >= 25) {
							int h = 0;
							{
								// 文字を上から少しずつ表示する
								int ly = bounds[6] + 41;
								h = this.animTimer - 25;
								if (h > this.screenInfo.getHeight() - ly) {
									h = this.screenInfo.getHeight()	- ly;
								}
								c.setClip(0.0f, ly, this.screenInfo.getWidth(), h);
								TextWindow.drawWrapped(
										c,
										TextUtil.localize("アイテムが無事に\n届きました"),
										bounds[9] + 102 - 4, ly, 100.0f, 30.0f, Canvas2.rgb(55, 55, 55), 4, 1);
							}
							c.resetClip();
						}

						if (this.animTimer >= EFFECT_WAIT) {
							gameState.spriteSheet.anims[10]
									.draw(c, bounds[1] - 17, bounds[2] - 14,
											gameState.spriteSheet.image);
						}

						Sound.setMode(2);
					} else if (this.mode == MODE_CONNECT) { // お店の選択
						drawPanel(c, 33, 67, 174, 107,
								Canvas2.rgb(150, 153, 225), Canvas2.rgb(85, 87, 171),
								Canvas2.rgb(253, 253, 253));
						gameState.drawFrame(c, 42, 91, 198, 168);

						c.setColorRgb(55, 55, 55);
						String sData = TextUtil.localize("どちらに入店しますか");
						c.drawString(sData, 120.0f, 75.0f, 2);
						String[] nameLabels = new String[] { TextUtil.localize("パンプキン商会"), TextUtil.localize("チケットショップ") };

						int y = 102;
						for (int i = 0; i < nameLabels.length; i++)
						{
							c.setColorRgb(55, 55, 55);
							String name = nameLabels[i];
							// Label tags 0 and 1 match the cursor values updateState checks.
							int[] bounds = layoutText(c, name, 125, y + 2, 2, this.cursor == i, 1, this.cursor == i);
							Sound.addArea(c, 3, bounds[0], bounds[1], bounds[2], bounds[3], PART_TOUCH_AREA | i);
							// The clip cuts each shop icon at 16 px below the label line.
							c.setClip(0.0f, 0.0f, this.screenInfo.getWidth(), y + 16);

							if (i == 0) {
								imageSheet.draw(c, 55.0f, y + 24, 1, 0);
							} else {
								imageSheet.draw(c, 55.0f, y + 23, 1, 1);
							}
							c.resetClip();
							y += 37;
						}
					}
				} else { // 通信中
					// frameCount is raised only in updateState while a task runs; frame 1 pauses
					// the game loop, frames 0 and 1 yield and sleep 50 ms, and later frames draw
					// ConnectForm.
					if (this.frameCount == 1) {
						GameLoop.getInstance().setPaused(true);
					} else if (this.frameCount > 1) {
						ConnectForm.show(c);
					}
					if (this.frameCount <= 1) {
						try {
							Thread.yield();
							Thread.sleep(50L);
						} catch (Exception e) {
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			// Any exception while drawing is dropped by the catch above, and the origin is always
			// put back to 0, 0 for the next screen.
			c.setOrigin(0, 0);
		}
	}

	@Override
	public final boolean init() throws IOException {
		boolean ok = true;
		super.init();

		// 画像の読み込み
		if (imageSheet == null) {
			try {
				imageSheet = new Sprite();
				imageSheet.load(Storage.open(false, "billing.dat"));
			} catch (Exception e) {
				imageSheet = null;
			}
		}
		this.animTimer = 0;
		// Each init starts with no task, so render draws the mode and not the connecting overlay.
		this.state = PAY_IDLE;

		{
			int leftKey = 0;
			int[] offset = BillingForm.offsets[this.mode];
			int rightKey = 0;
			{
				leftKey = offset[0];
				rightKey = offset[1];
			}
			setSoftKeys(GameMenuScreen.softKeyLabels[leftKey], GameMenuScreen.softKeyLabels[rightKey]);
		}

		// The guide mode opens the terms page in the browser, shows a message if that fails, and
		// closes itself at once either way.
		if (this.mode == MODE_GUIDE) { // 利用規約をブラウザで開く
			String url = LocaleUtil.isJapanese()
					? "http://apps.example/android/policy/app_gm37_kiyaku.html"
					: "http://apps.example/android/policy/en/app_gm37_kiyaku.html";

			if (!Dialogs.openUrl(url)) {
				String message = TextUtil.localize("通信に失敗しました");
				open(SubForm.createMessage(message));
			}
			ok = close();

		} else {
			if (this.mode == MODE_ERROR) { // エラーメッセージ
				String message = TextUtil
						.localize("通信を許可し電波を確認して再起動してください。\n通信OFFの場合は一部の機能がご利用頂けない場合がございます。");
				// The error text is laid out once here in a 166 by 124 area; render only paints
				// it.
				this.textView = new TextWindow(false);
				this.textView.setSize(166.0f, 124.0f);
				this.textView.setLineGap(6);
				this.textView.setTextColor(Canvas2.rgb(30, 30, 30));
				this.textView.setText(message);
				this.textView.layout();

			} else if (this.mode == MODE_ITEM_CONFIRM) { // アイテムの購入確認
				SaveManager menu = SaveManager.getInstance();

				// With a pending purchase, the first init sets and saves the flag and continues
				// normally, while any later init with the flag set starts the purchase at once.
				if (Ads.getInstance().hasPendingPurchase()) {
					// 保留中の購入は二度目から購入処理を直接始める
					if (menu.hasFlag(FLAG_PURCHASE_PENDING)) {
						startTask(1);
						applyLayout();

						return ok;
					}
					menu.addFlag(FLAG_PURCHASE_PENDING);
					menu.save();
				}

				// 同意済みの種類なら確認を省いて購入する
				if (this.selectedItem.getCategory() == 0
						&& BillingForm.ticketAgreed) {
					startTask(1);
				} else {
					if (!(this.agreed)) {
						startTask(0);
					}
					this.cursor = 1;
				}
			}

			applyLayout();
		}

		return ok;
	}

	@Override
	public final boolean handleInput(InputEvent event) {
		boolean ok = true;

		ralrarex.android.scene.Sprite area = event.sprite;
		if (this.mode == MODE_ITEM_LIST && area.kind == 4) {
			switch (event.action) {
			case 1:
			case 2:
				this.touchTag = area.tag;
				if (event.action == 1) {
					this.uiManager.press(2048);
				}
				break;
			default:
				break;
			}
			ok = false;
		}
		return ok;
	}

	@Override
	public final void setOption(int what, int arg) {
		int group = ~0xffff & what;
		switch (group) {
		case OPT_TARGET:
			this.cursor = arg;
			break;
		case OPT_ITEM_SLOT:
			this.scrollTop = arg;
			break;
		default:
			super.setOption(group, arg);
			break;
		}
	}

	@Override
	public final boolean update() throws IOException, InterruptedException {
		super.update();
		// updateState runs before applyLayout, so the soft keys already reflect a task started or
		// finished in this frame.
		boolean ok = this.updateState();

		applyLayout();

		return ok;

	}

	@Override
	public final boolean isReady() {
		// Always reports ready, whatever super.isReady returns.
		super.isReady();
		return true;
	}

	@Override
	public final boolean onExit() {
		boolean ok = true;
		super.onExit();
		// Any exit from a confirm form for a category 0 item, back included, sets ticketAgreed, so
		// a later confirm for that category starts the purchase directly.
		if (this.mode == MODE_ITEM_CONFIRM) {
			if (this.selectedItem.getCategory() == 0) {
				// 規約に同意済みとして記録する
				BillingForm.ticketAgreed = true;
			}
		}
		return ok;
	}

	@Override
	public final void run() {
		// startTime is set on the worker thread, and updateState uses it for the 350 ms minimum.
		startTime = System.currentTimeMillis();
		try {
			SaveManager.getInstance();

			Ads ads = Ads.getInstance();
			if (this.task == 0) {// 価格一覧取得
				ads.requestPrices(true);

				if (this.mode == MODE_ITEM_LIST) {
					try {
						// An inventory failure in list mode is ignored, so only the price request
						// can make the fetch fail.
						ads.requestInventory(true);
					} catch (Exception e) {
					}
				}

			} else {
				if (this.task == 1) { // アイテムの購入開始
					ads.purchase(this.selectedItem);
				} else {
					if (this.task == 2) { // 復元
						this.itemCodes = SaveManager
								.fetchGiftList(this.inputText);
					}
				}
			}
			// Written after itemCodes, so the frame thread reads the codes only after it sees this
			// value.
			this.state = PAY_DONE;
		} catch (Throwable e) {
			// Any Throwable, errors included, marks the task failed and keeps its text in
			// errorText.
			this.errorText = e.toString();
			this.state = PAY_FAILED;
			this.worker = null;
			return;
		} finally {
			this.worker = null;
		}
	}

	@Override
	public final String toString() {
		return "BillingForm:" + this.mode;
	}

	private static final int SCREEN_ID = 900;
	// メッセージ画面の種類
	private static final int SID_SUB = 4;

	// --- タッチ領域 ---
	private static final int PART_TOUCH_AREA = 0x20000;
	// --- オプション ---
	private static final int OPT_TARGET = 131072;
	/**
	 * Option keys lie above the low 16 bits, so the masking in getOption and setOption keeps them
	 * whole.
	 */
	private static final int OPT_ITEM_SLOT = 262144;

	// --- キー ---
	private static final int KEY_LEFT = 65536;
	/**
	 * Keys are single bits, so several can be held at once and counted separately.
	 */
	private static final int KEY_UP = 131072;
	private static final int KEY_RIGHT = 262144;
	private static final int KEY_DOWN = 524288;
	private static final int KEY_SELECT = 1048576;

	// --- コマンド ---
	private static final int CMD_BACK = 3;
	private static final int CMD_RESTORE = 15;

	// --- 表示済みフラグ ---
	private static final int FLAG_ERROR_SHOWN = 65536;
	/**
	 * Each flag is a separate bit kept by SaveManager, so one message can be marked shown without
	 * affecting the others.
	 */
	private static final int FLAG_INTRO_SHOWN = 131072;
	private static final int FLAG_LEAVE_SHOWN = 262144;
	private static final int FLAG_WARNING_SHOWN = 524288;
	private static final int FLAG_PURCHASE_PENDING = 1048576;

	// --- 通信の状態 ---
	private static final int PAY_IDLE = 0;
	/**
	 * Only the worker moves state from running to done or failed, and only updateState moves it
	 * back to idle.
	 */
	private static final int PAY_RUNNING = 1;
	private static final int PAY_DONE = 2;
	private static final int PAY_FAILED = 3;

	// 報告画面で演出を待つフレーム数
	private static final int EFFECT_WAIT = 50;
}
