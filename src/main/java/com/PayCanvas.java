/*
 * Runs an SMS billing flow for one game item on a full-screen canvas. paySms stores the item's
 * parameters and picks a destination number and message text from the device's SMS centre address.
 * It then loads how many paid messages were already sent for the item from a record store and
 * starts a frame loop on a new thread. Each frame the loop applies the latest key, sends a message
 * while the state is sending, and repaints the screen for the current state. Results go back
 * through updateSmsPay on the SmsPay object given to the constructor, after which the display
 * switches to it and the loop ends. Most settings and progress live in static fields, so each
 * paySms call overwrites what the previous one set.
 */
package com;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import connection.Connector;

public class PayCanvas extends Canvas implements Runnable {

	private SmsPay game;

	/**
	 * Only stores the arguments and turns on full-screen mode; nothing is shown or sent until
	 * paySms is called. The free flag goes into a static field, so it applies to every instance.
	 */
	public PayCanvas(javax.microedition.midlet.MIDlet midlet, SmsPay sPay,
			String gameId, String sp_Id, String cp_Id, String rms, int screenW,
			int screenH, boolean free) {
		sMIDlet = midlet;
		game = sPay;
		GAME_ID = gameId;
		SP_ID = sp_Id;
		CP_ID = cp_Id;
		rmsString = rms;
		width = screenW;
		height = screenH;
		isFree = free;
		setFullScreenMode(true);
	}

	private MIDlet sMIDlet = null;
	/**
	 * Target frame length in milliseconds for run; 50 ms gives about 20 frames per second.
	 */
	private long FRAME_RATE = 50;
	private String GAME_ID = "";
	private String SP_ID = "";
	private String CP_ID = "";
	private String newSmsc = "";
	private String rmsString = "";
	private static boolean isSendSecond = false; // 是否第二条短信
	private static boolean isSendFirst = false; // 是否需要发送两条短信
	private static boolean isSendHint = false; // 第二条确认短信状态（点按发送）
	private static int sentTimes = 0; // 从rms读取，已发送次数，
	private int sendTimeCount = 0; // 等待周期计数
	public static String phoneNo; // 客服电话
	public static String coName; // 网络商
	public static String yewuName; // 业务名称
	public static String newSmsNo; // 新接口信息电话号码
	public static String newSmsText; // 新接口命令内容
	public static int SMS_MONEY_SIZE = 2; // 每条短信价格
	public static int MAX_SMS_MONEY = 4; // 总金额
	public static int SMS_CURRENT_MONEY = 0; // 当前总支付额
	public static int maxSendTime = 0; // 发送第二条短信前等待的动画周期数
	private static boolean isOnceoff = false; // 是否为一次性道具
	private static String text; // 绘制文本内容
	private static String propString = ""; // 道具名称
	private static String descString = ""; // 道具描述
	private static int maxSendCount = 1; // 最大次数
	private static int fontColor = 0x91cbb9; // 字体颜色
	private static int backGround = 0x0; // 背景颜色
	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
			Font.SIZE_SMALL);
	/**
	 * Width of one full-width character, which drawSendString uses to centre its animated text.
	 */
	private static int font_w = font.charWidth('爱'); // 字宽
	private static int font_h = font.getHeight(); // 行高
	private static int scrollBarWidth = 30;
	private static boolean isNewSp = false; // 是否使用新的接口
	private static char newLineFlag; // 新行标志
	private static boolean isTest = false;// 测试用的标志位
	private static String SMSC = null; // 测试用取得SMSC
	private static boolean isFree = false; // 是否是免费道具
	// 根据用户需求自行加入的接口///
	private static String Code = null;// 道具ID
	private static String phoneId = null;// 机型ID

	// 取得短信中心号码并选择计费通道
	public void checkSmsCode() {
		// The SMSC passed to paySms replaces the system property only in test mode and only when
		// it is non-empty.
		if (isTest && SMSC != null && !SMSC.equals("")) {
			newSmsc = SMSC;
		} else {
			newSmsc = System.getProperty("wireless.messaging.sms.smsc");
		}
		gamewaveSmsCode();
	}

	/**
	 * Sets newSmsNo, newSmsText, the service details shown to the user and SMS_MONEY_SIZE. It
	 * matches substrings of newSmsc branch by branch, and the first match wins. In test mode every
	 * branch sends to the same test number instead. With no SMSC, or no match, the fallback builds
	 * a command for MAX_SMS_MONEY of 4 or 2, charges the whole amount in one message and flags
	 * that a second confirmation message follows. For other amounts the fallback leaves newSmsText
	 * as it was.
	 */
	public void gamewaveSmsCode() {
		// 按短信中心号码选择计费通道，未取得短信中心号码时使用新接口
		if ("".equals(newSmsc) || newSmsc == null) {
			if (MAX_SMS_MONEY == 4) {
				if (isTest) {
					newSmsNo = "10086";
				} else {
					newSmsNo = "1065800810115775";
				}
				newSmsText = new StringBuffer("040#").append(SP_ID).append(" ")
						.append(CP_ID).append(" ").append(GAME_ID).append(" ")
						.append(Code).append(" ").append(phoneId).toString(); // 新接口中片段编号为040#
			} else if (MAX_SMS_MONEY == 2) {
				if (isTest) {
					newSmsNo = "10086";
				} else {
					newSmsNo = "1065800810115775";
				}
				newSmsText = new StringBuffer("020#").append(SP_ID).append(" ")
						.append(CP_ID).append(" ").append(GAME_ID).append(" ")
						.append(Code).append(" ").append(phoneId).toString(); // 新接口中片段编号为020#
			}
			coName = "";
			yewuName = "";
			phoneNo = "010-12345678-100";
			// Charging the whole amount per message makes paySms compute maxSendCount = 1.
			SMS_MONEY_SIZE = MAX_SMS_MONEY;
			isSendFirst = true; // 标志设为需要发送两条短信
			isNewSp = true;
			return;
		}
		// indexOf matches anywhere in the address, not only at its start, so any SMSC containing
		// one of these strings selects this branch.
		if (newSmsc.indexOf("1380010") >= 0 || newSmsc.indexOf("1380055") >= 0
				|| newSmsc.indexOf("1380056") >= 0
				|| newSmsc.indexOf("1380037") >= 0
				|| newSmsc.indexOf("1380039") >= 0
				|| newSmsc.indexOf("1380045") >= 0
				|| newSmsc.indexOf("1380047") >= 0
				|| newSmsc.indexOf("1380048") >= 0
				|| newSmsc.indexOf("1380097") >= 0
				|| newSmsc.indexOf("1380089") >= 0
				|| newSmsc.indexOf("1380099") >= 0
				|| newSmsc.indexOf("1380090") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "10660122035";
			}
			newSmsText = new StringBuffer("8888 ").append(SP_ID).append(" ")
					.append(GAME_ID).toString();
			coName = "北京全天通信息咨询服务有限公司";
			yewuName = "游戏风云榜业务";
			phoneNo = "4008185558";
			// One unit per message; with MAX_SMS_MONEY 4, paySms computes maxSendCount = 4, so
			// four separate sends are needed.
			SMS_MONEY_SIZE = 1;
		} else if (newSmsc.indexOf("13010") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "106699677";
			}
			newSmsText = "62151";
			coName = "三进宇通公司";
			yewuName = "超级大头脑业务";
			phoneNo = "4007227098";
			// Two units per message; with MAX_SMS_MONEY 4 this gives maxSendCount 2, and getMsgStr
			// asks for message 1, then message 2.
			SMS_MONEY_SIZE = 2;
		} else if (newSmsc.indexOf("1380059") >= 0
				|| newSmsc.indexOf("1380031") >= 0
				|| newSmsc.indexOf("1380033") >= 0
				|| newSmsc.indexOf("1380021") >= 0
				|| newSmsc.indexOf("13800531") >= 0
				|| newSmsc.indexOf("13800532") >= 0
				|| newSmsc.indexOf("13800533") >= 0
				|| newSmsc.indexOf("13800534") >= 0
				|| newSmsc.indexOf("13800535") >= 0
				|| newSmsc.indexOf("13800536") >= 0
				|| newSmsc.indexOf("13800537") >= 0
				|| newSmsc.indexOf("13800538") >= 0
				|| newSmsc.indexOf("13800530") >= 0
				|| newSmsc.indexOf("1380054") >= 0
				|| newSmsc.indexOf("1380063") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "106677661";
			}
			newSmsText = new StringBuffer("M08 ").append(SP_ID).append(" ")
					.append(CP_ID).append(" ").append(GAME_ID).toString();
			coName = "长沙掌讯公司";
			yewuName = "开心乐园 业务";
			phoneNo = "010-62045699";
			SMS_MONEY_SIZE = 2;
		} else if (newSmsc.indexOf("1380027") >= 0
				|| newSmsc.indexOf("1380071") >= 0
				|| newSmsc.indexOf("1380072") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "1062168056";
			}
			// The text carries Code and phoneId, which paySms checks are non-empty before it calls
			// checkSmsCode.
			newSmsText = new StringBuffer("QW01TX ").append(SP_ID).append(" ")
					.append(CP_ID).append(" ").append(GAME_ID).append(" ")
					.append(Code).append(" ").append(phoneId).toString(); // 加入机型和道具Id
			coName = "北京北纬通信科技股份有限公司";
			yewuName = "贴身助手业务";
			phoneNo = "4007361098";
			SMS_MONEY_SIZE = 2;
		} else if (newSmsc.indexOf("1380085") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "106213147";
			}
			newSmsText = new StringBuffer("6QWTX ").append(SP_ID).append(" ")
					.append(CP_ID).append(" ").append(GAME_ID).append(" ")
					.append(Code).append(" ").append(phoneId).toString(); // 加入机型和道具Id
			coName = "北京北纬通信科技股份有限公司";
			yewuName = "短信直通车业务";
			phoneNo = "4007361098";
			SMS_MONEY_SIZE = 2;
		} else if (newSmsc.indexOf("1380020") >= 0
				|| newSmsc.indexOf("13800750") >= 0
				|| newSmsc.indexOf("13800751") >= 0
				|| newSmsc.indexOf("13800752") >= 0
				|| newSmsc.indexOf("13800756") >= 0
				|| newSmsc.indexOf("13800757") >= 0
				|| newSmsc.indexOf("13800758") >= 0
				|| newSmsc.indexOf("13800759") >= 0
				|| newSmsc.indexOf("13800760") >= 0
				|| newSmsc.indexOf("13800762") >= 0
				|| newSmsc.indexOf("13800763") >= 0
				|| newSmsc.indexOf("13800765") >= 0
				|| newSmsc.indexOf("13800766") >= 0
				|| newSmsc.indexOf("13800768") >= 0) {
			if (isTest) {
				newSmsNo = "10086";
			} else {
				newSmsNo = "106205666";
			}
			newSmsText = new StringBuffer("709TX ").append(SP_ID).append(" ")
					.append(CP_ID).append(" ").append(GAME_ID).append(" ")
					.append(Code).append(" ").append(phoneId).toString(); // 加入机型和道具Id
			coName = "北京北纬通信科技股份有限公司";
			yewuName = "全能助理业务";
			phoneNo = "4007361098";
			SMS_MONEY_SIZE = 2;
		} else {
			// Same settings as the no-SMSC case at the top of this method.
			if (MAX_SMS_MONEY == 4) {
				if (isTest) {
					newSmsNo = "10086";
				} else {
					newSmsNo = "1065800810115775";
				}
				newSmsText = new StringBuffer("040#").append(SP_ID).append(" ")
						.append(CP_ID).append(" ").append(GAME_ID).append(" ")
						.append(Code).append(" ").append(phoneId).toString(); // 新接口中片段编号为040#
			} else if (MAX_SMS_MONEY == 2) {
				if (isTest) {
					newSmsNo = "10086";
				} else {
					newSmsNo = "1065800810115775";
				}
				newSmsText = new StringBuffer("020#").append(SP_ID).append(" ")
						.append(CP_ID).append(" ").append(GAME_ID).append(" ")
						.append(Code).append(" ").append(phoneId).toString(); // 新接口中片段编号为020#
			}
			coName = "";
			yewuName = "";
			phoneNo = "010-12345678-100";
			SMS_MONEY_SIZE = MAX_SMS_MONEY;
			isSendFirst = true;
			isNewSp = true;
		}
	}

	/**
	 * Builds the prompt for the second confirmation message. newSmsNo is by now the number
	 * smsSendLogic switched to after the first send. Writes the shared static text field.
	 */
	private static String getSendSecString() {
		text = "";
		text += newLineFlag;
		text += "再次点击下一步即同意向" + newSmsNo + "发送短信以完成支付" + "【" + propString
				+ "】," + "【" + MAX_SMS_MONEY + "】元 客服4006125880";
		return text;
	}

	/**
	 * Entry point for one purchase. If Code or phoneId is missing, only the warning screen is set
	 * and no channel is chosen. Otherwise it picks the channel, reads the sent count from the
	 * recordList cache or the store, and sends one-off items that were already paid in full
	 * straight to the bought tip. Each call starts a new loop thread.
	 */
	public void paySms(boolean isOneOffset, int recordId, String propStr,
			String decString, int sms_Max, int fColor, int bGround,
			char newLine, String code, String phoneID, boolean istest,
			String smsc) {
		isOnceoff = isOneOffset;
		propString = propStr;
		descString = decString;
		MAX_SMS_MONEY = sms_Max;
		fontColor = fColor;
		backGround = bGround;
		newLineFlag = newLine;
		// Record ids in an RMS store start at 1, so item index 0 maps to record 1.
		recordID = recordId + 1;
		isTest = istest;
		SMSC = smsc;
		Code = code;
		phoneId = phoneID;
		if (Code == null || phoneId == null || "".equals(Code)
				|| "".equals(phoneId)) {
			isQuit = false;
			state = STATE_WARNING;
		} else {
			checkSmsCode();
			// Caches counts per record id so later purchases of the same item skip the store read;
			// sendOK and deleteConsumeData keep the cache in step.
			if (recordList.containsKey(new Integer(recordID))) {
				sentTimes = ((Integer) recordList.get(new Integer(recordID)))
						.intValue();
			} else {
				sentTimes = dbInit(rmsString, recordID);
				recordList.put(new Integer(recordID), new Integer(sentTimes));
			}
			// Must follow checkSmsCode, which sets SMS_MONEY_SIZE. Integer division: MAX_SMS_MONEY
			// 4 with SMS_MONEY_SIZE 2 gives 2 messages.
			maxSendCount = MAX_SMS_MONEY / SMS_MONEY_SIZE;
			state = STATE_SHOW;
			isQuit = false;
			if (isOnceoff) {
				// Repeatable items have their count reset to zero by deleteConsumeData after full
				// payment, so only one-off items can arrive here already at the maximum.
				if (sentTimes >= maxSendCount) {
					state = STATE_BOUGHT_TIP;
				}
			}
		}
		// Drops any key code left from before so the first frame does not act on it.
		clearKey();
		new Thread(this).start();
	}

	/**
	 * Builds the purchase prompt from the item name and description, followed by either the
	 * confirmation text for the two-message fallback or the per-message count text. Example:
	 * MAX_SMS_MONEY 4, SMS_MONEY_SIZE 2 and sentTimes 1 give max 2, money 4 and count 2, so it
	 * asks for message 2 of 2.
	 */
	private static String getMsgStr() {
		int max = MAX_SMS_MONEY / SMS_MONEY_SIZE; // 最大短信条数
		int count = sentTimes + 1; // 本次点播条数
		// Equals MAX_SMS_MONEY only when it divides evenly; 5 and 2 would give 4.
		int money = max * SMS_MONEY_SIZE;
		text = "";
		text += getSmsPropDec();
		if (isSendFirst) { // 需要发送两条短信
			text += newLineFlag;
			text += "尊敬的用户，点击下一步即同意向," + newSmsNo + "发送短信以确认购买,"
					+ "【" + propString + "】,费用为【" + MAX_SMS_MONEY
					+ "】元," + "客服【" + phoneNo + "】";
		} else {
			if (max > 1) {
				text += "共需" + money + "元，" + SMS_MONEY_SIZE
						+ "元/条(不含通信费)，" + "需发送" + max
						+ "条扣费短信。请点击点播第" + count + "条。" + newLineFlag;

			} else {
				text += "共需" + money + "元，" + SMS_MONEY_SIZE
						+ "元/条(不含通信费)，" + "需发送" + max
						+ "条扣费短信。 " + newLineFlag;
			}
			text += ("您将选择使用由" + coName + "提供的" + yewuName + "，信息费"
					+ SMS_MONEY_SIZE + "元/条(不含通信费)，继续点播开始享受服务，" + "返回则不扣费。客服电话：" + phoneNo);
		}
		return text;
	}

	/**
	 * isSendHint is true once the first of the two fallback messages has gone, and it selects the
	 * longer text. Key handling in the show state resets it.
	 */
	public static String getSmsSucessString() {
		text = "";
		if (isSendHint) {
			text += ("感谢您使用通讯帐户支付服务,购买【" + propString + "】,费用【"
					+ MAX_SMS_MONEY + "】元." + "客服010-12345678-100");
		} else {
			text += ("操作成功,请注意存档");
		}
		return text;
	}


	public static String getSmsFaildString() {
		text = "";
		if (isSendHint) {
			text += ("用户您好!此手机号暂时无法完成通讯帐户支付,请稍后再试或使用其他支付方式购买,感谢您的支持,详情请咨询4006125880");
		} else {
			text += ("操作失败");
		}
		return text;
	}

	/**
	 * Each newLineFlag is a forced break that getSubStrings splits on.
	 */
	public static String getSmsPropDec() {
		text = "";
		text += newLineFlag;
		text += propString;
		text += newLineFlag;
		text += descString;
		text += newLineFlag;
		return text;
	}

	/**
	 * keyProcess sets this when leaving the canvas, and run checks it once per frame, so the
	 * thread ends after that frame; paySms clears it before starting a new thread.
	 */
	private static boolean isQuit = false;

	/**
	 * Synchronized on this canvas, so a second loop started by another paySms call waits until the
	 * running loop exits.
	 */
	public synchronized void run() {
		try {
			long st = (long) 0, tt = (long) 0;
			while (!isQuit) {
				st = System.currentTimeMillis();
				/** 处理按键 */
				keyProcess();
				// The send runs on this thread, so the frame blocks until send returns.
				if (state == STATE_SENDING) {
					smsSendLogic();
				}
				repaint();
				serviceRepaints();
				tt = System.currentTimeMillis() - st;
				// Sleeps only the remainder of the frame; a frame that took longer than FRAME_RATE
				// is not made up.
				if (tt < FRAME_RATE) {
					Thread.sleep(FRAME_RATE - tt);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called each frame while sending. On the normal path it sends at once and leaves the state on
	 * the same frame: success, failure, or, after the first fallback message, staying in sending
	 * with isSendSecond set. On that second path it only animates. Each wrap of frameIndex (15
	 * frames, indices 5 to 19) adds to sendTimeCount, and after maxSendTime wraps it shows the
	 * second confirmation. Pressing yes there returns here with isSendFirst false, so the next
	 * send counts as success.
	 */
	public void smsSendLogic() { /* 发送短信 */

		if (isSendSecond) {// 发送短信状态下，如果进入重发界面则进入此分支
			frameIndex++;
			// Wrapping to 5 rather than 0 keeps frameIndex - i non-negative in drawSendString for
			// characters up to index 5.
			if (frameIndex > waveOffsets.length - 1) {
				frameIndex = 5;
				sendTimeCount++;
			}
			if (sendTimeCount >= maxSendTime) {// 所有重发流程结束或没有重发时执行这里
				state = STATE_SENDSECONG;
				isSendSecond = false;
				isSendHint = true;
				sendTimeCount = 0;
			}
		} else {
			frameIndex++;
			if (frameIndex > waveOffsets.length - 1) {
				frameIndex = 5;
			}
			// checkOk is static and set by send; clearing it first means only this send's result
			// counts.
			checkOk = 0;
			if (send(newSmsText)) { // 判断是不是需要发送两条短信
				if (checkOk == 1) {
					if (isSendFirst) {
						state = STATE_SENDING;
						isSendSecond = true;
						// Five wraps of about 15 frames each, roughly 75 frames before the
						// confirmation screen.
						maxSendTime = 5;
						isSendFirst = false;
						if (isTest) {
							newSmsNo = "10086";
						} else {
							newSmsNo = "1065800810125775";
						}
					} else {
						// sendOK raises the stored count before the state changes, so the
						// success-state key handling compares the new count with maxSendCount.
						sendOK();
						state = STATE_SUCCESS;
					}
				} else {
					state = STATE_FAILURE; // 计费失败
				}
			} else {
				state = STATE_FAILURE; // 计费失败
			}
		}
	}

	/**
	 * Maps Integer record id to Integer sent count.
	 */
	private Hashtable recordList = new Hashtable();
	public static final int SMS_NUM = 0;
	public static final int SMS_CODE = 1;
	private int state = STATE_SHOW;// 内部状态
	public static final int STATE_SHOW = 0;// 显示计费描述状态
	public static final int STATE_SENDING = 1; // 发送中状态
	public static final int STATE_FAILURE = 2; // 计费失败状态
	public static final int STATE_SUCCESS = 3; // 计费成功状态
	public static final int STATE_CANCEL = 4; // 取消发送
	public static final int STATE_BOUGHT_TIP = 5;// 一次性购买
	public static final int STATE_SENDSECONG = 6;// 重发状态，是否继续
	public static final int STATE_WARNING = 7; // 机型ID或者道具ID为空
	private static final int KEY_LEFTSOFT = 1000;
	private static final int KEY_RIGHTSOFT = 1001;
	/**
	 * Marks that no key is pending; keyProcess returns at once on it.
	 */
	private static final byte KEY_RELEASED = 100; // 按键松开
	private int keyCode; // 按键状态
	private static int width;
	private static int height;
	private static int recordID;
	private int commandBarH = 20;

	/**
	 * Arrow game actions return early, leaving keyCode set to that action. Otherwise keyCode is
	 * recomputed from the absolute raw code cast to byte, so negative soft-key codes fall on the
	 * same cases. KEY_NUM2 (50) and KEY_NUM8 (56) become UP and DOWN. Unmatched keys keep their
	 * byte value and match no state action.
	 */
	protected void keyPressed(int key) {
		try {
			keyCode = (byte) getGameAction(key);
		} catch (Exception e) {
			keyCode = key;
		}
		switch (keyCode) {
		case UP:
		case DOWN:
		case RIGHT:
		case LEFT:
			return;
		}
		keyCode = (byte) Math.abs(key);
		switch (keyCode) {
		case 50:
			keyCode = UP;
			break;
		case 56:
			keyCode = DOWN;
			break;
		case 6:
		case 21:
			// left soft key
			keyCode = KEY_LEFTSOFT;
			break;
		case 7:
		case 22:
			// right soft key
			keyCode = KEY_RIGHTSOFT;
			break;
		}
	}

	protected void pointerReleased(int x, int y) {
		// Soft-key strips are a quarter of the larger dimension: on 240x320, pointH is 80, so a
		// release with y >= 240 and x <= 80 is the left soft key and x > 160 the right.
		int pointH = height > width ? height / 4 : width / 4;
		// 方向键
		if (x > 210 && x < 235) {
			// 减键
			if (y > 250 && y < 270) {
				keyCode = DOWN;
			}
			// 加键
			else if (y > 13 && y < 33) {
				keyCode = UP;
			}
		}
		// 屏幕底部左右两侧为软键区域
		if (y < height - pointH) {
			return;
		}
		if (x <= pointH) {
			keyCode = KEY_LEFTSOFT;
		} else if (x > width - pointH) {
			keyCode = KEY_RIGHTSOFT;
		}
	}

	public void pointerPressed(int x, int y) {
		// Only sets isKeyReleased; the key itself comes from pointerReleased.
		keyReleased(0);
	}

	/**
	 * hasScrollBar is reset here and set again by getSubStrings while this frame's text is laid
	 * out. The bar is therefore drawn from the previous frame's counts and disappears once the
	 * text fits.
	 */
	protected void paint(Graphics g) {
		g.setFont(font);
		g.setColor(backGround);
		g.fillRect(0, 0, width, height);

		if (hasScrollBar) {
			hasScrollBar = false;
			// Number of scroll positions: 20 lines with 12 per screen gives 9 (linePointer 0 to
			// 8).
			drawScrollBar(g, linePointer, totalLines - linesPerScreen + 1,
					0x91cbb9);
		}
		switch (state) {
		case STATE_SHOW:
			drawString(g, getMsgStr(), scrollBarWidth, 0, 0, fontColor,
					width - 2 * scrollBarWidth, newLineFlag, font);
			if (isNewSp) {
				g.drawString("是", 1, height - 1, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawString("否", width - 1, height - 1, Graphics.BOTTOM
						| Graphics.RIGHT);
			} else {
				g.drawString("点播", 1, height - 1, Graphics.BOTTOM
						| Graphics.LEFT);
				g.drawString("返回", width - 1, height - 1, Graphics.BOTTOM
						| Graphics.RIGHT);
			}
			break;
		case STATE_SENDING:
			// The calls are not in screen order; the offsets -50, -20, +10 and +40 from the centre
			// set the reading order.
			drawSendString(g, "发送中", (height >> 1) - 50);
			drawSendString(g, "请勿退出游戏", (height >> 1) - 20);
			drawSendString(g, "正常进行", (height >> 1) + 40);
			drawSendString(g, "否则将无法", (height >> 1) + 10);
			break;
		case STATE_FAILURE:
			drawString(g, getSmsFaildString(), scrollBarWidth, 0, 0,
					fontColor, width - 2 * scrollBarWidth, newLineFlag, font);
			if (isNewSp) {
				g.drawString("继续", 1, height - 1, Graphics.BOTTOM
						| Graphics.LEFT);
			} else {
				g.drawString("重试", 1, height - 1, Graphics.BOTTOM
						| Graphics.LEFT);
			}
			g.drawString("退出", width - 1, height - 1, Graphics.BOTTOM
					| Graphics.RIGHT);
			break;
		case STATE_SUCCESS:// 提示信息
			drawString(g, getSmsSucessString(), scrollBarWidth, 0, 0,
					fontColor, width - 2 * scrollBarWidth, newLineFlag, font);
			g.drawString("继续", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("退出", width - 1, height - 1, Graphics.BOTTOM
					| Graphics.RIGHT);
			break;
		// Only the right soft key is labelled, matching the single key this state handles.
		case STATE_BOUGHT_TIP:
			g.setColor(fontColor);
			g.drawString("己购买", width >> 1, (height - commandBarH - 4) >> 1,
					Graphics.BOTTOM | Graphics.HCENTER);

			g.drawString("返回", width - 1, height - 1, Graphics.BOTTOM
					| Graphics.RIGHT);
			break;
		case STATE_SENDSECONG:
			drawString(g, getSendSecString(), scrollBarWidth, 0, 0,
					fontColor, width - 2 * scrollBarWidth, newLineFlag, font);
			g.drawString("是", 1, height - 1, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString("否", width - 1, height - 1, Graphics.BOTTOM
					| Graphics.RIGHT);

			break;
		case STATE_WARNING:
			g.setColor(fontColor);
			g.drawString("警告:道具ID或者机型ID为空", width >> 1,
					(height - commandBarH - 4) >> 1, Graphics.BOTTOM
							| Graphics.HCENTER);
			break;
		}
	}

	/**
	 * Only ever set to true, so from the first release on, keyProcess clears each key at the end
	 * of the frame that handled it.
	 */
	boolean isKeyReleased = false;
	/**
	 * After the first frame that handles a key, keyT makes the next four frames skip it; from then
	 * on it is handled every frame until cleared.
	 */
	byte keyRelay = 5; // 按键response周期
	byte keyT = 0; // key平滑时间

	protected void keyReleased(int key) {
		isKeyReleased = true;
	}

	private void clearKey() {
		keyCode = KEY_RELEASED; // 按键松开
		keyT = 0;
	}

	/**
	 * Runs once per frame on the loop thread. It applies scrolling first, then the transition for
	 * the current state. Every exit reports to the game with updateSmsPay, switches the display
	 * back and sets isQuit.
	 */
	private void keyProcess() {
		if (keyCode == KEY_RELEASED) {
			return;
		}
		if (keyT > 0 && keyT < keyRelay) {
			keyT++;
			return;
		}
		if (hasScrollBar) {
			if (keyCode == UP) {
				linePointer = linePointer > 0 ? linePointer - 1 : 0;

			} else if (keyCode == DOWN) {
				// Clamps to totalLines - linesPerScreen, the last position that still fills the
				// screen.
				linePointer = linePointer < (totalLines - linesPerScreen) ? linePointer + 1
						: totalLines - linesPerScreen;
			} else if (keyCode == KEY_LEFTSOFT || keyCode == KEY_RIGHTSOFT) {
				linePointer = 0;
			}
		}
		switch (state) {
		case PayCanvas.STATE_SHOW:
			// Restores the short result texts unless a two-message confirmation later completes.
			isSendHint = false;
			if (keyCode == KEY_LEFTSOFT) {
				state = PayCanvas.STATE_SENDING;
			} else if (keyCode == KEY_RIGHTSOFT) {
				game.updateSmsPay(0);
				switchDisplayable(game);
				isQuit = true;
			}
			break;
		case PayCanvas.STATE_FAILURE:
			if (keyCode == KEY_LEFTSOFT) {
				checkOk = 0;
				state = PayCanvas.STATE_SENDING;
			} else if (keyCode == KEY_RIGHTSOFT) {
				game.updateSmsPay(0);
				switchDisplayable(game);
				isQuit = true;
			}
			break;
		case PayCanvas.STATE_SUCCESS:
			if (keyCode == KEY_LEFTSOFT) {
				// Full payment reached: repeatable items have their stored count reset so they can
				// be bought again, and the game gets 1. Short of it, the left key returns to the
				// prompt for the next message.
				if (sentTimes >= maxSendCount) {
					if (!isOnceoff) {
						deleteConsumeData();
					}
					game.updateSmsPay(1);
					switchDisplayable(game);
					isQuit = true;
				} else {
					state = PayCanvas.STATE_SHOW;
				}
			} else if (keyCode == KEY_RIGHTSOFT) {
				if (sentTimes >= maxSendCount) {
					if (!isOnceoff) {
						deleteConsumeData();
					}
					game.updateSmsPay(1);
				} else {
					game.updateSmsPay(0);
				}
				switchDisplayable(game);
				isQuit = true;
			}
			break;
		case PayCanvas.STATE_BOUGHT_TIP:
			if (keyCode == KEY_RIGHTSOFT) {
				game.updateSmsPay(0);
				switchDisplayable(game);
				isQuit = true;
			}
			break;
		case PayCanvas.STATE_SENDSECONG:
			if (keyCode == KEY_LEFTSOFT) {
				state = PayCanvas.STATE_SENDING;
			} else if (keyCode == KEY_RIGHTSOFT) {
				game.updateSmsPay(0);
				switchDisplayable(game);
				isQuit = true;
			}
			break;
		}
		// Soft keys are consumed at once so the new state does not see the same press on the next
		// frame.
		if (keyCode == KEY_LEFTSOFT || keyCode == KEY_RIGHTSOFT)
			clearKey();
		/*** 判断按键 */
		if (keyCode != KEY_RELEASED)
			if (keyT == 0) {
				keyT++;
			}
		if (isKeyReleased) {
			keyCode = KEY_RELEASED;
			keyT = 0;
		}
	}

	/**
	 * 1 after a send returned without error or for a free item, otherwise 0.
	 */
	private static int checkOk = 0; // 短信发送结果
	/**
	 * Vertical lifts read at frameIndex - i. The five leading zeros keep indices in range for
	 * characters up to five places behind, and character i reaches the peak i frames after
	 * character 0, so the bump travels along the text.
	 */
	private int[] waveOffsets = { 0, 0, 0, 0, 0, 1, 2, 3, 4, 5, 5, 4, 3, 2,
			1,/* 5个0的垫 */0, 0, 0, 0, 0 };
	boolean start = true;
	private int frameIndex = 5; // 当前动画帧序号

	// ******************************短信操作开始****************************************
	private static synchronized boolean send(String content) {
		if (isFree) {
			checkOk = 1;
			return checkOk == 1 ? true : false;
		}
		String address = new StringBuffer("sms://").append(newSmsNo)
				.toString();
		MessageConnection conn = null;
		try {
			conn = (MessageConnection) Connector
					.open(address);
			TextMessage textmessage = (TextMessage) conn.newMessage("text");
			System.out.println(new StringBuffer("address = ")
					.append(address).toString());
			textmessage.setAddress(address);
			System.out.println(new StringBuffer("content = ").append(content)
					.toString());
			textmessage.setPayloadText(content);
			conn.send(textmessage);
			checkOk = 1;
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Errors while closing are ignored and do not change the result.
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
			} catch (Exception e) {
			}
		}
		return checkOk == 1 ? true : false;
	}

	// ******************************短信操作结束****************************************

	/**
	 * 绘制滚动条
	 * 
	 * @param g
	 *            图形对象
	 * @param index
	 *            对象当前索引
	 * @param max
	 *            滚动位置总数
	 * @param color
	 *            颜色
	 */
	private static void drawScrollBar(Graphics g, int index, int max, int color) {
		// Arrows and track sit at x = width - 16. h rounds (height - 64) down to a multiple of
		// max: with height 320 and max 9, h = 252, the track is 205 high, and the thumb is 22 high
		// at y = 42 + 22 * index.
		int x = width - 16;
		int h = (height - 64) / max * max;
		g.setColor(color);
		g.fillTriangle(x, 20, x - 10, 35, x + 10, 35);
		g.fillTriangle(x + 10, h, x - 10, h, x, h + 15);
		// 画滚动条的框
		g.drawRect(x - 4, 40, 9, h + 3 - 50);
		// 画滚动条
		g.fillRect(x - 2, 42 + (h + 3 - 50) / max * index, 6, (h + 3 - 50)
				/ max);
	}

	/**
	 * Increments sentTimes and stores it as one byte in the item's record, then updates the cache.
	 * dbInit adds records up to the id when it first reads a count.
	 */
	public void sendOK() {
		// ************************计费成功奖励操作********************************
		sentTimes++;
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			System.out.println(db.getNumRecords());
			System.out.println(recordID);
			if (db.getNumRecords() >= recordID) {
				db.setRecord(recordID, new byte[] { (byte) sentTimes }, 0, 1);
			} else {
				System.out.println("sendOK db error");
			}
			recordList.put(new Integer(recordID), new Integer(sentTimes));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * A new byte[1] is zero, so the record and cache go back to 0 and a repeatable item restarts
	 * from message 1.
	 */
	private void deleteConsumeData() {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			if (db.getNumRecords() >= recordID) {
				db.setRecord(recordID, new byte[1], 0, 1);
			} else {
				System.out.println("deleteConsumeData db error");
			}
			recordList.put(new Integer(recordID), new Integer(0));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Stores a count for recordId as given, without the +1 shift paySms applies. A
	 * RecordStoreException skips the cache update.
	 */
	public void setRecord(int recordId, int toSendTimes) {
		RecordStore db = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			if (db.getNumRecords() >= recordId) {
				db.setRecord(recordId, new byte[] { (byte) toSendTimes }, 0, 1);
			} else {
				System.out.println("sendOK db error");
			}
			recordList.put(new Integer(recordId), new Integer(toSendTimes));
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Returns the stored count for recordId, adding zero records until the store holds that id.
	 * Example: on an empty store with recordId 3, getNextRecordID is 1, so ids 1 to 3 are added
	 * and 0 is returned.
	 */
	public byte dbInit(String remString, int recordId) {
		RecordStore db = null;
		System.out.println(new StringBuffer("dbRecord").append(recordId)
				.toString());
		byte[] data = null;
		try {
			db = RecordStore.openRecordStore(rmsString, true);
			if (db.getNumRecords() < recordId) {
				data = new byte[1];
				while (db.getNextRecordID() <= recordId) {
					db.addRecord(data, 0, data.length);
				}
			} else {
				data = db.getRecord(recordId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				try {
					db.closeRecordStore();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return data[0];
	}

	public void switchDisplayable(Object nextDisplayable) {
		// The argument is cast to Displayable, so only a screen object can be passed.
		Display display = Display.getDisplay(sMIDlet);
		display.setCurrent((Displayable) nextDisplayable);
	}

	private static int linesPerScreen; // 每屏行数
	private static int linePointer; // 行号指针
	private static int totalLines; // 总行数
	private static boolean hasScrollBar; // 滚动条标志

	// 对于强制换行的部分文本进行分行处理，并不会区分标点符号
	public static String[] getSubStrings(String s, Font font, int forceW,
			char newLineFlag) {
		// Every emitted line ends at the current index i. When the text from strBgin overflows,
		// the character at i starts the next line, so breaks ignore word boundaries. At a
		// newLineFlag the flag itself is skipped. An exception stops splitting but keeps the lines
		// found so far.
		Vector v = new Vector();
		try {
			// The appended flag makes sure the last piece is emitted.
			s = s + newLineFlag; // 添加新行标志
			int strEnd = 0, strBgin = 0;
			for (int i = 0; i < s.length(); i++) {
				char ch = s.charAt(i);
				boolean isNewline = ch == newLineFlag;
				if (((ch == ' ' || ch == ',') && isLetter(ch)) || isNewline
						|| !isLetter(ch)) {
					strEnd = i;
				}
				boolean out = font.stringWidth(s.substring(strBgin, i + 1)) > forceW;
				if (out || isNewline) {
					if (out) {
						strEnd = i;
					}
					String sub = s.substring(strBgin, strEnd);
					v.addElement(sub);
					if (isNewline) {
						strBgin = strEnd + 1;
					} else {
						strBgin = strEnd;
					}
				}
			}
		} catch (Exception e) {
		}
		String[] ss = new String[v.size()];
		v.copyInto(ss);
		// 每屏可显示行数
		linesPerScreen = (height - 30) / font_h;

		totalLines = v.size();
		if (totalLines > linesPerScreen) {
			hasScrollBar = true;
		}
		return ss;
	}

	/**
	 * True for every char below 0xff, including digits and punctuation.
	 */
	public static boolean isLetter(char ch) {
		if (ch < 0xff) {
			return true;
		}
		return false;
	}

	public static int getStringWidth(Font font, String s) {
		return font.stringWidth(s);
	}

	/**
	 * 绘制多行文本，按文本区域宽度和分行字符切分后逐行居中绘制
	 * 
	 * @param g
	 * @param s
	 *            源文本
	 * @param x
	 *            X轴
	 * @param y
	 *            y轴
	 * @param anchor
	 *            锚点
	 * @param color
	 *            文本颜色
	 * @param width
	 *            文本区域宽度
	 * @param brFlag
	 *            分行标志
	 * @param font
	 * @return 文本行数
	 */
	public static int drawString(Graphics g, String s, int x, int y,
			int anchor, int color, int width, char brFlag, Font font) {
		// The width parameter shadows the static width, so centring uses the text area while
		// height is still the screen height. Text that fits is drawn as one centred line; example:
		// height 320 and font_h 16 give y = 100. Longer text is split, each line centred and
		// shifted right by scrollBarWidth. Fewer than 5 lines replaces y to centre a five-line
		// block. With a scroll bar, only linesPerScreen lines from linePointer are drawn.
		if (font.stringWidth(s) > width) {
			String[] ss = getSubStrings(s, font, width, brFlag);
			if (ss.length <= 0) {
				return 0;
			}
			int size = ss.length;
			if (size < 5) {
				y = (height - font_h * 5 - 40) >> 1;
			}
			g.setColor(color);

			for (int i = 0; i < (hasScrollBar ? linesPerScreen : totalLines); i++) {
				if (hasScrollBar) {
					x = (width - font.stringWidth(ss[i + linePointer])) >> 1;
					g.drawString(ss[i + linePointer], x + scrollBarWidth, y + i
							* font.getHeight(), anchor);
				} else {
					x = (width - font.stringWidth(ss[i])) >> 1;
					g.drawString(ss[i + linePointer], x + scrollBarWidth,
							y + i * font.getHeight(), anchor);
				}

			}

			return size;
		}
		g.setColor(color);
		x = (width - font.stringWidth(s)) >> 1;
		y = (height - font_h - 40) >> 1;
		g.drawString(s, x + scrollBarWidth, y, anchor);
		return 1;
	}

	public void drawSendString(Graphics g, String str, int wordheight) {
		// 逐字输出有动画的文字,输出时每个字偏移一个颜色像素表示立体感。
		int strx = (width - font_w * (str.length() + 2)) >> 1;
		int stry = wordheight;
		// Each character is drawn twice, the copy one pixel right and down, both lifted by
		// waveOffsets; at frameIndex 7, character 0 uses offset 3 and character 2 uses offset 1.
		g.setColor(fontColor);
		// 逐字输出
		for (int i = 0; i < str.length(); i++) {
			// 输出文字，每一具体文字占用20个像素的宽度
			g.drawString(str.substring(i, i + 1), strx + i * 20, stry
					- waveOffsets[frameIndex - i], 0);
			// 输出带立体阴影的文字
			g.drawString(str.substring(i, i + 1), strx + 1 + i * 20, stry + 1
					- waveOffsets[frameIndex - i], 0);
		}

	}

}
