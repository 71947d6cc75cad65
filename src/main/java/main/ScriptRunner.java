/*
 * Runs the game's scripted UI: it holds four keyed collections of ScriptPlayer plus one active
 * main script, and translates interpreter command codes in runCommand into game, network and
 * variable-table calls. Values are read from two LayerGrid tables, the static variables table and
 * an overlayStore supplied through setOverlayStore, and most readers prefer the overlay when it
 * has the value. The per-frame draw methods consume the text, effect, scroll and side-message
 * queues, each timed by its own frame counter, and remove entries from the front once they have
 * been shown. setOverlayStore must be called before lookupInt, getResolved, saveOverlay or
 * saveVariables, because those methods use overlayStore without a null check.
 */
package main;

import java.io.IOException;

import unnamed.ConnectionManager;
import unnamed.GameConfig;
import unnamed.ScreenSize;
import unnamed.ResourceLoader;
import unnamed.GameConfig2;
import unnamed.Message2;
import unnamed.TitledScreen;
import unnamed.Graphics;
import unnamed.BitmapImage;
import unnamed.SimpleLabel;
import unnamed.TextBuffer;
import unnamed.ResourceManager;
import unnamed.CacheHandle;
import unnamed.SceneManager;
import unnamed.Interpreter;
import unnamed.Sprite2;
import unnamed.ArrayUtils;
import unnamed.Painter;
import unnamed.Evaluator;
import unnamed.BitmapFont;
import unnamed.IntHashMap;
import unnamed.Geometry;
import unnamed.ObjectList;
import unnamed.SmallIntMap;
import unnamed.IntHashMap2;
import unnamed.ChunkedByteStream;
import unnamed.TextCodec;
import unnamed.IntMap;
import unnamed.ValueStore;
import unnamed.ScriptManager;
import unnamed.Script;
import unnamed.ScriptPlayer;
import unnamed.LayerManager;
import unnamed.ScriptInterpreter;
import unnamed.TextRun;
import unnamed.ChannelManager;
import unnamed.Screen2;
import unnamed.Widget;
import unnamed.WorldState;
import unnamed.WorldMapPanel;
import unnamed.SessionStore;
import unnamed.Unit;

/**
 * 脚本运行宿主：持有脚本播放器集合、变量表与各种提示/弹窗状态，
 * 并把脚本命令码翻译为游戏调用。
 */
public final class ScriptRunner implements Message2 {
	// 脚本管理器
	public static ScriptManager engine;
	// 信息对话框脚本（s45.s）
	public static ScriptPlayer infoScript;
	// 脚本变量表
	public static LayerGrid variables = new LayerGrid();
	private static int[] scratch = new int[2];
	// 加载脚本后置位
	public static boolean needsRefresh = true;
	// 滚动消息的偏移
	private int scrollPos;
	// 侧消息计时
	private int messageTimer;
	/**
	 * Loaded lazily by drawItem for the (1, 20, …, 54) item; until it is set, drawItem tries the
	 * load instead of drawing.
	 */
	private BitmapImage iconBridetra;
	private BitmapImage iconAlt;
	// 消息框脚本（s34.s）
	private ScriptPlayer overlayScript;
	// 当前主脚本播放器
	public ScriptPlayer activeScript;
	// 由脚本设置的标题文本
	public String titleText;
	// 覆写变量表（读取时优先于 variables）
	LayerGrid overlayStore;
	/**
	 * Frames the front of textQueue has been shown. drawMessages removes that entry once textTimer
	 * + 10 × queue size exceeds 40, so a lone message lasts 31 frames and two queued messages last
	 * 21 frames each.
	 */
	private int textTimer;
	/**
	 * Frame tick for the front entry of effectQueue. It is reset to 0 when a message finishes and
	 * set to 9 when a backlog skips a message, so the next box starts already slid in.
	 */
	private int animTick;
	// 同时存活的脚本集合
	public SmallIntMap mainScripts = new SmallIntMap();
	/**
	 * Like mainScripts, these maps are keyed by script path, so a name maps to at most one player
	 * per collection.
	 */
	public SmallIntMap overlayScripts = new SmallIntMap();
	public SmallIntMap effectScripts = new SmallIntMap();
	public SmallIntMap extraScripts = new SmallIntMap();
	public int frameCounter = 0;
	// 待显示文本队列
	ObjectList textQueue = new ObjectList(4);
	// 消息框文本队列
	ObjectList effectQueue = new ObjectList(4);
	// 滚动消息队列
	ObjectList animQueue = new ObjectList(4);
	// 侧消息队列
	ObjectList messageQueue = new ObjectList(4);
	// 输入对话框中的文本项
	public SimpleLabel inputField = new SimpleLabel("", "");
	// 下一个可分配的ID
	int idCounter = 1000;
	// 已分配ID的登记表
	private IntMap pendingIds = new IntMap();
	// 输入模式：0文字 1登录 2注册 3角色名
	int inputMode = 0;
	// 文字输入时登记的参数
	int[] inputArgs = new int[4];
	// 输入对话框
	TitledScreen inputDialog = new TitledScreen("");
	/**
	 * Every getTempPair call returns this same array, so callers share it and overwrite each
	 * other's values.
	 */
	public final int[] tempPair = new int[2];
	// 图片缓存（名→句柄）
	private IntHashMap2 imageCache = new IntHashMap2(50);
	// 按名哈希的访问计数
	private IntHashMap cacheTouches = new IntHashMap(50);
	int[] extraArgs = new int[4];
	// 待提示的变量四元组
	private short[] pendingTarget = new short[4];
	// 提示剩余帧数
	private byte pendingTicks = 0;
	// 状态提示文本
	public String hintText = TextCodec.parseMarkup("[fontstyle:3][pro:42][/fontstyle][fontstyle:6][pro:43]/[pro:44][/fontstyle]");
	// 飘字剩余帧数
	private byte popupTimer = 0;
	/**
	 * Drawn by drawPopup while popupTimer is above zero; showPopup sets both.
	 */
	private String popupText = "";


	/**
	 * Each construction replaces the static engine that every Script created by this class is
	 * built with.
	 */
	public ScriptRunner() {
		engine = new ScriptManager();
	}

	// 绘制集合中的全部脚本
	private void drawScripts(Graphics canvas, SmallIntMap map) {
		// The size is read once; the loop expects render not to add players to or remove them from
		// the map.
		int count = map.size();
		for (int i = 0; i < count; i++) {
			ScriptPlayer player = (ScriptPlayer)map.valueAt(i);
			if (player != null) {
				player.render(canvas);
			}
		}
	}

	// 按作用域四元组取出图片名并绘制
	private void drawItemImage(Graphics canvas, short[] array, int n, int n2, int n3) {
		drawImage(canvas, getText(array[0], array[1], array[2], array[3]), n, n2, n3);
	}

	// 交给脚本管理器写入值
	private void notifyEngine(int event, int arg) {
		ScriptManager.getCurrent().setLocation(event, arg);
	}

	// 技能槽：按作用域映射出(组, 序号)，查出技能，绘制图标并更新冷却显示
	private void drawSkillSlot(Graphics canvas, short[] array, int n, int n2, int n3, int n4, int n5) {
		// The slot coordinates stay (0, 0, 0) unless array[1] is 0 and array[2] is in 0..5. For
		// example, array[2] = 5 maps to layer 22, group 8, index 1.
		int n6 = 0;
		int group = 0;
		int n7 = 0;
		switch (array[1]) {
		case 0:
			switch (array[2]) {
			default:
				break;
			case 0:
			case 1:
			case 2:
			case 3:
				n6 = 22;
				group = 7;
				n7 = array[2];
				break;
			case 4:
			case 5:
				n6 = 22;
				group = 8;
				n7 = array[2] - 4;
				break;
			}
			break;
		}
		SkillInstance skillInstance = WorldState.focus.getSkill(getNumber(n6, group, n7, 41));
		if (skillInstance != null) {
			// The icon is stored on the SkillInstance and is only acquired once per skill. Field
			// 54 of the same slot gives the sprite name.
			if (skillInstance.icon == null) {
				skillInstance.icon = ResourceManager.acquireSprite(getText(n6, group, n7, 54));
			}
			if (skillInstance.icon.isReady()) {
				Geometry.alignOffsetByFlags(n, n3, n5);
				Geometry.alignOffsetByFlagsAlt(n2, n4, n5);
				canvas.drawImage(skillInstance.icon.asSprite().getData(), n, n2, n5);
				int id = skillInstance.id;
				switch (array[1]) {
				case 0:
					switch (array[2]) {
					case 4:
					case 5:
						// Slots 4 and 5 map to gather types 20 and 21. If the focused unit is
						// already gathering with that type, its own gather index and slot give the
						// skill id. Otherwise the index is looked up in (22, slot + 1, 41) using
						// the id stored at (22, 8, slot − 4, 41). With no skill found, nothing
						// more is drawn.
						if (WorldState.focus.gatherType == array[2] - 4 + 20) {
							id = GameMain.uiManager.getNumber(WorldState.focus.gatherType, WorldState.focus.gatherIndex, WorldState.focus.gatherSlot, 41);
							skillInstance = WorldState.focus.getSkill(id);
						} else {
							id = GameMain.uiManager.getNumber(array[2] - 4 + 20, variables.findIndex(22, array[2] + 5 - 4, 41, GameMain.uiManager.getNumber(22, 8, array[2] - 4, 41)), 0, 41);
							skillInstance = WorldState.focus.getSkill(id);
						}
						if (skillInstance == null) {
							return;
						}
						break;
					}
				}
				// While this skill is being cast, the progress field is forced to 100 only when
				// bit flag 4 is set; otherwise it is left as it was.
				if (WorldState.focus.castingSkill == id && WorldState.focus.isCasting()) {
					if (WorldState.focus.hasBitFlag(4)) {
						setVariableAndNotify(array[0], array[1], array[2], 1, 100);
					}
				} else {
					// Progress is 100 minus the remaining cooldown, clamped to 0..100, and raised
					// to stat 32 when that stat is larger. For example, a cooldown of 30 with stat
					// 32 at 50 gives 70. If the skill's conditions fail, 100 is written instead.
					int n9 = Geometry.clamp(100 - WorldState.focus.getCooldown(skillInstance.getStat(140)), 0, 100);
					int stat = skillInstance.getStat(32);
					if (stat < n9) {
						stat = n9;
					}
					if (skillInstance.checkConditions()) {
						setVariableAndNotify(array[0], array[1], array[2], 1, stat);
					} else {
						setVariableAndNotify(array[0], array[1], array[2], 1, 100);
					}
					// 对应按键未按下时不播放技能动画
					switch (array[1]) {
					case 0:
						switch (array[2]) {
						case 0:
							if (!GameMain.isKeyHeld(2)) {
								return;
							}
							break;
						case 1:
							if (!GameMain.isKeyHeld(4)) {
								return;
							}
							break;
						case 2:
							if (!GameMain.isKeyHeld(8)) {
								return;
							}
							break;
						case 3:
							if (!GameMain.isKeyHeld(16)) {
								return;
							}
							break;
						case 4:
							if (!GameMain.isKeyHeld(65568)) {
								return;
							}
							break;
						case 5:
							if (!GameMain.isKeyHeld(64)) {
								return;
							}
							break;
						case 6:
							if (!GameMain.isKeyHeld(128)) {
								return;
							}
							break;
						case 7:
							if (!GameMain.isKeyHeld(256)) {
								return;
							}
							break;
						default:
							return;
						}
						break;
					default:
						return;
					}
				}
				// Sequence 0 loops on the global frame count. Sequence 1 plays while stat 46
				// counts down: the frame drawn is length − remaining, so with a length of 10 and
				// 10 remaining it starts at frame 0 and advances one frame per draw.
				Sprite2 sprite = ResourceManager.getAnimation("ui_skill.ani");
				if (sprite.isReady()) {
					sprite.drawSequenceWithLayer(canvas, 0, null, n, n2, n5, GameMain.frameCount);
					int remaining = skillInstance.getStat(46);
					if (remaining > 0) {
						sprite.drawSequenceWithLayer(canvas, 1, null, n, n2, n5, sprite.getFrameLength(1) - remaining);
						skillInstance.setStat(46, remaining - 1);
					}
				}
			}
		}
	}

	// 逐个销毁脚本并清空映射
	private void disposeScripts(SmallIntMap smallIntMap) {
		// Each player is popped, then reset, before the map is cleared, so no stopped player stays
		// reachable through the map.
		int n = smallIntMap.size();
		for (int i = 0; i < n; ++i) {
			ScriptPlayer scriptPlayer = (ScriptPlayer)smallIntMap.valueAt(i);
			if (scriptPlayer != null) {
				scriptPlayer.popScript();
				scriptPlayer.reset();
			}
		}
		smallIntMap.clear();
	}

	// 合并主/覆写两份变量到输出流：对每个字段取覆写优先，否则取主值
	private void applyVariables(ChunkedByteStream data, int n, int n2, int n3, byte[] array) {
		// For each field listed in array, an int part and then a string part are written, and each
		// part only if one of the two tables holds it. An overlay int is written as its difference
		// from the base value: overlay 15 over base 10 writes 5.
		for (int i = 0; i < array.length; ++i) {
			byte field = array[i];
			if (overlayStore.hasInt(n, n2, n3, field)) {
				data.writeInt(overlayStore.getInt(n, n2, n3, field) - variables.getInt(n, n2, n3, field));
			} else if (variables.hasInt(n, n2, n3, field)) {
				data.writeInt(variables.getInt(n, n2, n3, field));
			}
			if (overlayStore.testCellFlag(n, n2, n3, field)) {
				data.writeString(overlayStore.getString(n, n2, n3, field));
			} else if (variables.testCellFlag(n, n2, n3, field)) {
				data.writeString(variables.getString(n, n2, n3, field));
			}
		}
	}

	// 按句柄取字符串
	private String lookupString(int n) {
		return ScriptManager.getCurrent().vm.getString(n);
	}

	// 句柄查字符串表，否则直接转为文本
	private String formatValue(int n) {
		// Slot references are resolved through the current VM's string table; any other value is
		// written as its decimal text.
		return Evaluator.isSlotRef(n) ? this.lookupString(n) : String.valueOf(n);
	}

	// 标志为 1 时清零并返回 true
	public static boolean takeFlagOne() {
		boolean b = true;
		// Field (1, 2, 0, 14) is a one-shot flag. The call consumes it only when it holds 1 and
		// leaves any other value untouched; takeFlagTwo does the same for the value 2.
		if (variables.getInt(1, 2, 0, 14) == 1) {
			variables.setInt(1, 2, 0, 14, 0);
		} else {
			b = false;
		}
		return b;
	}

	// 标志为 2 时清零并返回 true
	public static boolean takeFlagTwo() {
		boolean b = true;
		if (variables.getInt(1, 2, 0, 14) == 2) {
			variables.setInt(1, 2, 0, 14, 0);
		} else {
			b = false;
		}
		return b;
	}

	// 判断当前显示的是否不是游戏主界面
	private boolean hasActiveDialog() {
		// This is an identity comparison: any view other than the GameMain instance counts as a
		// dialog.
		return GameMain.screenManager.getView() != GameMain.getInstance();
	}

	// 切换到输入对话框
	private void resetDialog() {
		// When a dialog is already showing, the view is not replaced and the text queue is kept.
		if (!this.hasActiveDialog()) {
			textQueue.clear();
			textTimer = 0;
			GameMain.screenManager.setView(inputDialog);
		}
	}

	// flag=0 时登记并写入新ID，否则写 -1；随后把流内容转写到连接输出
	public final int writeState(byte flag, ChunkedByteStream data) {
		// With flag 0, the current idCounter is appended, registered and returned, and the counter
		// is then advanced. For example, counter 1000 writes, registers and returns 1000 and
		// leaves 1001. Any other flag appends −1 and returns 0.
		int n = 0;
		if (flag == 0) {
			pendingIds.put(idCounter, 0);
			data.writeInt(idCounter);
		} else {
			data.writeInt(-1);
		}
		// The stream is rewound to its mark and copied byte by byte into the connection's send
		// buffer, then cleared. When the stream already is the send buffer, it is neither copied
		// nor committed here.
		data.resetToMark();
		if (data != ConnectionManager.sendBuffer) {
			while (data.hasData()) {
				ConnectionManager.sendBuffer.writeByte(data.read());
			}
			data.clear();
			ConnectionManager.sendBuffer.commit();
		}
		if (flag == 0) {
			final int n2 = idCounter;
			n = n2;
			idCounter = n2 + 1;
		}
		return n;
	}

	// 按作用域取数量：-1 为空，7 走频道管理器，其余先查资源表再取变量组大小
	public final int getValue(final int n, final int n2) {
		switch (n) {
		default: {
			// The packed (n, n2) key is checked in the resource cache first, and a hit is returned
			// without consulting either variable table.
			final int k = ResourceLoader.getCached(LayerGrid.pack(n, n2));
			// 1234567890 表示未命中
			if (k != 1234567890) {
				return k;
			}
			IntMap d = null;
			// If the overlay has the cell, its entry count is returned even when the base table's
			// cell holds more entries.
			if (this.overlayStore != null) {
				d = this.overlayStore.getCell(n, n2);
			}
			if (d == null) {
				d = variables.getCell(n, n2);
				if (d == null) {
					return 0;
				}
			}
			return d.size();
		}
		case 7:
			return ChannelManager.getInstance().getSlotCount(n2);
		case -1:
			return 0;
		}
	}

	// 取列表中的值，覆写层优先
	public final int getVariable(final int n, final int n2, final int n3, final int n4, final int n5) {
		// Scope −1 is treated as empty in this method and in the other getters.
		if (n == -1) {
			return 0;
		}
		return (this.overlayStore != null && this.overlayStore.testFlag(n, n2, n3, n4, n5)) ? this.overlayStore.getIntOr(n, n2, n3, n4, n5) : variables.getIntOr(n, n2, n3, n4, n5);
	}

	// 按名称查索引，覆写层优先
	public final int lookupInt(final int n, final int n2, final int n3, final String s) {
		// A negative index from the overlay means the name was not found there, so the base table
		// is searched.
		final int index = this.overlayStore.indexOfValue(n, n2, n3, s);
		if (index < 0) {
			return variables.indexOfValue(n, n2, n3, s);
		}
		return index;
	}

	// 按字段号取资源名称
	public final String toText(final int n, final int n2, final int n3, final int n4) {
		// Only the field number is used; the scope coordinates are ignored.
		return ResourceLoader.getProString(n4);
	}

	public void onInit() {
	}

	// 注销ID
	public final void releaseId(final int n) {
		pendingIds.remove(n);
	}

	// 同步并写入字符串变量
	public void setVariable(int n, int n2, int n3, int n4, String v) {
		// The config hook sees the new value before it is stored in the base table.
		GameConfig2.checkKeyValue(n, n2, n3, n4, v);
		variables.setValue(n, n2, n3, n4, v);
	}

	public final void onCommand(final int n, final String[] array) {
	}

	// 绘制滚动消息
	public void drawQueue(Graphics canvas) {
		// Only the front entry is drawn each frame; the rest wait in queue order.
		if (animQueue.size() > 0) {
			TextRun menuItem = (TextRun)animQueue.get(0);
			Screen2 screen = ScriptManager.scripts.loadScreen(116);
			if (screen != null) {
				// The clip rectangle comes from the first child of screen 116.
				int width = screen.children[0].thirdArg();
				int height = screen.children[0].fourthArg();
				int y = screen.children[0].secondArg();
				int x = screen.children[0].firstArg();
				ScriptManager.setCurrent(null);
				screen.paint(canvas);
				int textWidth = menuItem.computeWidth();
				// Channels 2 and 12 scroll as a marquee from the right edge at 4 px per frame and
				// are removed once fully past. For example, width 200 and text 300 are removed
				// when scrollPos passes 500, after 126 frames.
				switch (menuItem.channelType) {
				case 2:
				case 12: {
					Painter.saveAndSet(canvas, x, y, width, height);
					menuItem.draw(canvas, 0, 1, textWidth, x + width - scrollPos, height / 2 + y - 7);
					Painter.restore(canvas);
					scrollPos += 4;
					if (scrollPos > textWidth + width) {
						scrollPos = 0;
						animQueue.removeFirst();
					}
					break;
				}
				default: {
					Painter.saveAndSet(canvas, x, y, width, height);
					// Text wider than the box holds for 40 ticks, then slides left across
					// scrollPos 40..260 until its right edge meets the box, and is removed after
					// 300. For example, width 200, text 300 and scrollPos 150 give x − 50. Text
					// that fits stays left-aligned throughout.
					if (textWidth > width && scrollPos > 40) {
						if (scrollPos < 260) {
							menuItem.draw(canvas, 0, 1, textWidth, x + (width - textWidth) * (scrollPos - 40) / 220, height / 2 + y - 7);
						} else {
							menuItem.draw(canvas, 0, 1, textWidth, x + width - textWidth, height / 2 + y - 7);
						}
					} else {
						menuItem.draw(canvas, 0, 1, textWidth, x, height / 2 + y - 7);
					}
					Painter.restore(canvas);
					scrollPos += 4;
					if (scrollPos > 300) {
						scrollPos = 0;
						animQueue.removeFirst();
					}
					break;
				}
				}
			}
		}
	}

	// 倒数待提示帧数，首帧时把名称与数值加入消息
	public void tickHint(Graphics canvas, int n, int n2) {
		// The countdown pauses while focus has bit flag 3. The message is only enqueued on the
		// tick where pendingTicks is still 30 and the maximum in field 44 is positive; it shows
		// field 42, then field 43 over field 44.
		if (pendingTicks > 0 && !WorldState.focus.hasBitFlag(3)) {
			int stat2 = getNumber(pendingTarget[0], pendingTarget[1], pendingTarget[2], 44);
			if (stat2 > 0 && pendingTicks == 30) {
				TextRun run = new TextRun(-1);
				run.combinedName = TextCodec.parseMarkup(new StringBuffer("[fontstyle:3]").append(getText(pendingTarget[0], pendingTarget[1], pendingTarget[2], 42)).append("[/fontstyle][fontstyle:6]").append(getNumber(pendingTarget[0], pendingTarget[1], pendingTarget[2], 43)).append("/").append(stat2).append("[/fontstyle]").toString());
				enqueueEffect(run);
			}
			--pendingTicks;
		}
	}

	// 绘制飘字
	public void drawPopup(Graphics canvas, int n, int n2, int n3) {
		if (popupTimer > 0) {
			BitmapFont.setLineSpacing(4);
			// The wrapped text height at width n3 sets the box height, and the box is padded by 5
			// px around the text.
			int height = TextCodec.measureWidth(popupText, n3);
			Painter.fillRectColor(canvas, 1428568567, n - 5, n2 - height - 5, n3 + 5, height + 10);
			Painter.drawTextBoxed(canvas, popupText, 1, n, n2 - height, n3, 0, 0);
			BitmapFont.resetLineHeight();
			--popupTimer;
		}
	}

	// 绘制单位
	public void drawUnit(Graphics canvas, int n, int n2, int n3, int n4, boolean b) {
		final Unit unit = WorldState.getOrLoad(n);
		// When b is true the unit's animId is drawn; otherwise its direction code for 1 is used.
		if (b) {
			unit.drawSpriteAt(canvas, unit.animId, n2, n3, n4);
		} else {
			unit.drawSpriteAt(canvas, unit.getDirectionCode(1), n2, n3, n4);
		}
	}

	// 绘制提示框
	public final void drawTooltip(final Graphics g, final String s, final int n, final int n2) {
		// The box keeps a 16:10 ratio and its area grows with the text width. A string width of
		// 160 gives isqrt(16384) = 128, so the box is 40 × 34. The box is centred horizontally on
		// n, its bottom sits at n2, and the text is inset 12 px.
		final int scale = Geometry.isqrt((BitmapFont.stringWidth(s) << 14) / 160);
		final int n3 = (scale * 16 >> 7) + 24;
		final int n4 = (scale * 10 >> 7) + 24;
		final int n5 = n - n3 / 2;
		final int n6 = n2 - n4;
		LayerManager.getInstance().drawEntry(g, 0, n5, n6, n3, n4);
		Painter.drawTextBoxed(g, s, 0, n5 + 12, n6 + 12, n3 - 24, n4 - 24, 3);
	}

	// 绘制图片
	public void drawImage(Graphics canvas, String imageId, int n, int n2, int n3) {
		// Nothing is drawn until the handle is ready, so the first frames after a cache miss are
		// blank.
		CacheHandle cacheHandle = getImage(imageId);
		if (cacheHandle.isReady()) {
			canvas.drawImage(cacheHandle.asSprite().getData(), n, n2, n3);
		}
	}

	// 绘制动画
	public void drawSprite(Graphics canvas, String imageId, int n, int n2, int n3, int n4) {
		// imageCache is shared with getImage, so a name first acquired here as an animation is the
		// same handle that getImage returns for that name.
		CacheHandle cacheHandle = (CacheHandle) imageCache.get(imageId);
		if (cacheHandle == null) {
			cacheHandle = ResourceManager.acquireAnimation(imageId);
			imageCache.put(imageId, cacheHandle);
		}
		cacheTouches.put(imageId.hashCode(), 1);
		if (cacheHandle.isReady()) {
			cacheHandle.asAnimation().drawSequence(canvas, n, n2, null, n3, n4, 0, GameMain.frameCount);
		}
	}

	// 绘制缩放的动画
	public void drawSpriteScaled(Graphics canvas, String imageId, int n, int n2, int n3, int n4, int n5) {
		CacheHandle cacheHandle = (CacheHandle) imageCache.get(imageId);
		if (cacheHandle == null) {
			cacheHandle = ResourceManager.acquireAnimation(imageId);
			imageCache.put(imageId, cacheHandle);
		}
		cacheTouches.put(imageId.hashCode(), 1);
		if (cacheHandle.isReady()) {
			cacheHandle.asAnimation().drawScaled(canvas, n, n2, n3, n4, n5);
		}
	}

	// 绘制脚本驱动的UI项（文本/图标/血条/单位）
	public final void drawItem(final Graphics g, final short[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
		final String text = this.getText(array[0], array[1], array[2], array[3]);
		// Text starting with a tag character is drawn as rich text, and every other item rule is
		// skipped.
		if (text.length() > 0 && TextCodec.isTagStart(text.charAt(0))) {
			Painter.drawTextWith(g, text, 0, n, n2, n3, n4, n5, TextCodec.packArgs(array[0], array[1], array[2], array[3]));
			return;
		}
		switch (array[0]) {
		case -1:
			return;
		// The scene view is drawn, then control continues into the case 1 checks. Unless array[1]
		// is 20, a layer-12 item also reaches the field switch below.
		case 12: {
			WorldState.scene.drawView(g, n, n2, n3, n4, n5);
		}
		// 继续执行下面的分支
		case 1:
			if (array[1] == 20) {
				// Once the needed icon is present, field 54 or 55 draws it and any other field
				// draws nothing. Otherwise the load runs and this frame draws nothing.
				if ((array[3] != 54 || this.iconBridetra != null) && (array[3] != 55 || this.iconAlt != null)) {
					switch (array[3]) {
					case 54: {
						Painter.drawImage(g, this.iconBridetra, 0, n, n2, n5);
						return;
					}
					case 55: {
						Painter.drawImage(g, this.iconAlt, 0, n, n2, n5);
						return;
					}
					default:
						return;
					}
				}
				try {
					this.iconBridetra = BitmapImage.loadAsset("icon_bridetra.png");
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				return;
			}
		case 13:
			// Layer 13, group 12, field 54: a count in field 46 of zero or less writes progress 0
			// and draws nothing. Otherwise the image is drawn and field 1 gets the skill's
			// cooldown progress from the id in field 140; for example, a cooldown of 30 gives 70.
			if (array[0] == 13 && array[1] == 12 && array[3] == 54) {
				if (this.getNumber(array[0], array[1], array[2], 46) <= 0) {
					this.setVariableAndNotify(array[0], array[1], array[2], 1, 0);
					return;
				}
				this.drawItemImage(g, array, n, n2, n5);
				final int number = this.getNumber(array[0], array[1], array[2], 140);
				if (!WorldState.focus.canUseSkill(number)) {
					this.setVariableAndNotify(array[0], array[1], array[2], 1, 100 - Geometry.clamp(WorldState.focus.getCooldown(number), 0, 100));
				} else {
					this.setVariableAndNotify(array[0], array[1], array[2], 1, 0);
				}
				return;
			}
			break;
		case 10:
			this.drawSkillSlot(g, array, n, n2, n3, n4, n5);
			return;
		default:
			break;
		}
		switch (array[3]) {
		case 2: {
			// Fields 2 over 3, and below them 4 over 5, are drawn as a fill ratio of the width n3,
			// with a zero maximum replaced by 1 so the division cannot fail. For example, 30 of
			// 120 across 80 px fills 20 px.
			final int number3 = this.getNumber(array[0], array[1], array[2], 2);
			final int number4 = this.getNumber(array[0], array[1], array[2], 3);
			Painter.drawFrame(g, n, n2, number3 * n3 / ((number4 == 0) ? 1 : number4), n3, n4, n5, 3473408, 14555651, 3473408);
			break;
		}
		case 4: {
			final int number5 = this.getNumber(array[0], array[1], array[2], 4);
			final int number6 = this.getNumber(array[0], array[1], array[2], 5);
			Painter.drawFrame(g, n, n2, number5 * n3 / ((number6 == 0) ? 1 : number6), n3, n4, n5, 3473408, 22221, 3473408);
			break;
		}
		case 37: {
			// For (1, 9) the unit id comes from entry 0's field 41. A nonzero array[2] replaces
			// bits 16–23 of that id and selects the direction-code sprite: 0x00120034 with 5
			// becomes 0x00050034.
			if (array[0] == 1 && array[1] == 9) {
				final int number2 = this.getNumber(array[0], array[1], 0, 41);
				if (array[2] == 0) {
					this.drawUnit(g, number2, n, n2, n5, true);
					break;
				}
				this.drawUnit(g, (number2 & 0xFF00FFFF) | array[2] << 16, n, n2, n5, false);
				break;
			}
			// The live viewport object is preferred, and WorldState.cache is the fallback for
			// units that are not in view.
			Unit unit = null;
			if (GameMain.viewport != null) {
				unit = GameMain.viewport.getObject(this.getNumber(array[0], array[1], array[2], 41));
			}
			if (unit != null) {
				unit.drawSprite(g, n, n2, n5);
				break;
			}
			Unit cached = (Unit) WorldState.cache.get(this.getNumber(array[0], array[1], array[2], 41));
			if (cached != null) {
				cached.drawSprite(g, n, n2, n5);
			}
			break;
		}
		case 54: {
			this.drawItemImage(g, array, n, n2, n5);
			break;
		}
		default:
			break;
		}
	}

	// 推进集合中的全部脚本
	public void updateScripts(SmallIntMap smallIntMap) {
		// The size is read once, so update must not add players to or remove them from the map.
		int n = smallIntMap.size();
		for (int i = 0; i < n; ++i) {
			ScriptPlayer scriptPlayer = (ScriptPlayer)smallIntMap.valueAt(i);
			if (scriptPlayer != null) {
				scriptPlayer.update();
			}
		}
	}

	// 把覆写层的值写回主变量表，写出各条目号后清空覆写层
	public final void saveOverlay(final ChunkedByteStream data) {
		// Each overlay cell key is unpacked into layer and group, and each entry key is written to
		// data as one byte. Ints other than 1234567890 and non-null objects are copied into the
		// base table, and the overlay is then emptied, so a second call writes nothing.
		final SmallIntMap map = this.overlayStore.cells;
		for (int count = map.size(), i = 0; i < count; ++i) {
			final int cellKey = map.keyAt(i);
			final IntMap imap = (IntMap) map.valueAt(i);
			final int layer = Geometry.unpackX(cellKey);
			final int group = Geometry.unpackY(cellKey);
			for (int count2 = imap.size(), j = 0; j < count2; ++j) {
				final int entryKey = imap.keyAt(j);
				data.writeByte(entryKey);
				final IntMap imap2 = (IntMap) imap.getObject(entryKey);
				for (int count3 = imap2.size(), index = 0; index < count3; ++index) {
					final int fieldKey = imap2.keyAt(index);
					if (imap2.valueAt(index) != 1234567890) {
						variables.setInt(layer, group, entryKey, fieldKey, imap2.valueAt(index));
					}
					if (imap2.objectAt(index) != null) {
						variables.setValue(layer, group, entryKey, fieldKey, imap2.objectAt(index));
					}
				}
			}
		}
		this.overlayStore.clear();
	}

	// n3 为 -1 时写出整组：条目数 + 各条目
	public final void saveVariables(final ChunkedByteStream data, final int n, final int n2, final int n3, final byte[] array) {
		// A specific index writes one entry. Index −1 writes the overlay cell's entry count as a
		// byte and then each of its entries, or a single 0 when the overlay lacks the cell.
		// Entries that exist only in the base table are not written in this mode.
		if (n3 != -1) {
			this.applyVariables(data, n, n2, n3, array);
			return;
		}
		final IntMap group = this.overlayStore.getCell(n, n2);
		if (group == null) {
			data.writeByte(0);
			return;
		}
		data.writeByte(group.size());
		for (int count = group.size(), i = 0; i < count; ++i) {
			this.applyVariables(data, n, n2, group.keyAt(i), array);
		}
	}

	// 按通道类型放入滚动消息队列或消息框队列（后者最多保留 20 条）
	public void enqueueEffect(TextRun e) {
		// Channels 2, 12, 14 and 15 go to the scroll queue, which has no limit. All other channels
		// go to the message-box queue, where a 21st entry drops the oldest.
		switch (e.channelType) {
		case 2:
		case 12:
		case 14:
		case 15: {
			animQueue.add(e);
			break;
		}
		default: {
			effectQueue.add(e);
			if (effectQueue.size() > 20) {
				effectQueue.removeFirst();
			}
			break;
		}
		}
	}

	// 加载并启动主脚本
	public final void loadScript(String scriptPath) {
		if (activeScript == null) {
			// The first active script gets its own fresh LayerGrid, not the shared variables
			// table. Later loads reuse that player and open the new path into it.
			Script script = new Script(engine, scriptPath, new LayerGrid());
			activeScript = new ScriptPlayer(script);
		} else {
			activeScript.open(scriptPath);
		}
		// After any load, the text queue is cleared only if a dialog is showing, and the script
		// state is set to 0.
		activeScript.resume();
		clearText();
		Script.setState((byte) 0);
		needsRefresh = true;
	}

	public void showItemGain(String itemRaw, String name, int count) {
		// The side message is the item icon tag followed by name, 'x' and the count. The channel
		// text uses the same name and count without the icon.
		String text = TextCodec.parseMarkup(new StringBuffer("[icon:").append(itemRaw).append(']').append(name).append('x').append(count).toString());
		messageQueue.add(text);
		ChannelManager.getInstance().sendChannelName(TextCodec.parseMarkup(new StringBuffer("获得：").append(name).append('x').append(count).toString()));
	}

	public void openDialog(String title, String body, String confirm, String cancel) {
		// Title, body, confirm and cancel go to fields 42, 57, 40 and 41 of (1, 2, 0) before the
		// dialog script resumes. The player is created once, bound to the base table, and reused.
		variables.setValue(1, 2, 0, 42, title);
		variables.setValue(1, 2, 0, 57, body);
		variables.setValue(1, 2, 0, 40, confirm);
		variables.setValue(1, 2, 0, 41, cancel);
		if (infoScript == null) {
			infoScript = new ScriptPlayer(new Script(engine, "s45.s", variables));
		}
		infoScript.resume();
	}

	// 以给定变量表加载并启动效果脚本
	public final void loadOverlay(String name, LayerGrid source) {
		// A new player is built on every call and stored under name in effectScripts, where it
		// takes the place of any earlier player with that name.
		ScriptPlayer script = new ScriptPlayer(new Script(engine, name, source));
		effectScripts.put(name, script);
		script.resume();
		needsRefresh = true;
	}

	// 记录覆写变量表引用
	public final void setOverlayStore(LayerGrid store) {
		this.overlayStore = store;
	}

	// 执行脚本命令：args[0] 为命令码，count 为参数个数
	public final void runCommand(int[] args, int count, Interpreter interpreter) {
		// args[1..count] are the command's operands. Several cases overwrite args in place with
		// resolved coordinates, so the caller's array changes.
		switch (args[0]) {
		case 1: {
			if (!PlatformManager.getInstance().isLoginReady()) {
				GameMain.sceneHandler.restart();
			}
			break;
		}
		case 2: {
			// This tests bit args[2] of args[1]: args[1] = 6 with args[2] = 1 checks mask 2 and
			// writes 1 to engine slot args[3].
			notifyEngine(args[3], Geometry.hasFlag(args[1], 1 << args[2]) ? 1 : 0);
			break;
		}
		case 3: {
			// 文字输入对话框
			inputMode = 0;
			// args[1..4] are kept so they are still available when the dialog reports its result
			// through this Message2.
			ArrayUtils.arraycopy(args, 1, inputArgs, 0, 4);
			inputDialog.onShow();
			inputDialog.onText("输入文字");
			TextBuffer textBuffer = new TextBuffer("请输入", "", 20, 0);
			inputDialog.onCommand(GameConfig.okButton);
			inputDialog.onCommand(GameConfig.backButton);
			inputDialog.handleInput(textBuffer);
			inputDialog.onMessageObject(this);
			resetDialog();
			break;
		}
		case 4: {
			variables.setInt(args[1], args[2], args[3], args[4], args[5]);
			break;
		}
		case 5: {
			variables.setValue(args[1], args[2], args[3], args[4], ScriptManager.getCurrent().vm.getString(args[5]));
			break;
		}
		case 6: {
			// 登录/注册/角色名输入对话框
			inputMode = args[1];
			inputDialog.onShow();
			switch (args[1]) {
			case 3: {
				inputDialog.onText("角色名字");
				inputDialog.handleInput(new TextBuffer("输入名字：", "", 20, 0));
				inputDialog.handleCommand("角色昵称必须由2到5位的汉字、字母和数字组合而成！");
				break;
			}
			case 1: {
				inputDialog.onText("登录账号");
				inputDialog.handleInput(new TextBuffer("账号：", SessionStore.getInstance().userName, 20, 0));
				inputDialog.handleInput(new TextBuffer("密码：", SessionStore.getInstance().token, 20, 0));
				break;
			}
			case 2: {
				inputDialog.onText("注册账号");
				inputDialog.handleInput(new TextBuffer("账号：（不能以数字开头）", "", 20, 0));
				inputDialog.handleInput(new TextBuffer("密码：（不能少于6位）", "", 20, 0));
				inputDialog.handleInput(new TextBuffer("确认密码：", "", 20, 0));
				break;
			}
			}
			inputField.setLabel("");
			inputDialog.handleInput(inputField);
			inputDialog.onCommand(GameConfig.okButton);
			inputDialog.onCommand(GameConfig.backButton);
			inputDialog.onMessageObject(this);
			resetDialog();
			break;
		}
		case 7: {
			notifyEngine(args[5], getResolved(args[1], args[2], args[3], args[4]));
			break;
		}
		case 8: {
			titleText = lookupString(args[1]);
			break;
		}
		case 9: {
			GameMain.loopRunning = false;
			GameMain.sceneHandler.connection.disconnect();
			break;
		}
		case 10: {
			WorldState.focus.useShortcut(args[1]);
			break;
		}
		case 11: {
			PlatformManager.getInstance().onExit();
			break;
		}
		case 12: {
			notifyEngine(args[5], lookupInt(args[1], args[2], args[3], lookupString(args[4])));
			break;
		}
		case 13: {
			GameMain.sceneHandler.sendEnter();
			break;
		}
		case 14: {
			loadScript("s" + args[1] + ".s");
			break;
		}
		case 15: {
			notifyEngine(args[2], WorldState.focus.getAttr(args[1]));
			break;
		}
		case 16: {
			WorldState.focus.setAction(args[1]);
			break;
		}
		case 17: {
			// 131072 sends the query with the flag set and 262144 with it clear; any other value
			// sends nothing.
			if (args[2] == 131072 || args[2] == 262144) {
				boolean attachFlag = false;
				if (args[2] == 131072) {
					attachFlag = true;
				}
				GameMain.sceneHandler.sendQuery(this, attachFlag);
			}
			break;
		}
		case 18: {
			WorldState.focus.sendChat(WorldState.focus.target, lookupString(args[1]));
			break;
		}
		case 19: {
			GameMain.sceneHandler.sendSaveRequest();
			break;
		}
		case 21: {
			switch (args[1]) {
			case 13: {
				// A layer-13 entry whose field 19 is 51 goes to (22, 9, 0) when its field 2 is
				// positive, and to (22, 9, 1) otherwise.
				switch (variables.getInt(args[1], args[2], args[3], 19)) {
				case 51: {
					if (variables.getInt(args[1], args[2], args[3], 2) > 0) {
						variables.setList(22, 9, 0, variables.getChild(args[1], args[2], args[3]));
					} else {
						variables.setList(22, 9, 1, variables.getChild(args[1], args[2], args[3]));
					}
					break;
				}
				}
				break;
			}
			case 22: {
				switch (args[2]) {
				case 1:
				case 2:
				case 3:
				case 4: {
					// Layer-22 slots 1..4 are copied to (22, 7, slot − 1), so slot 3 lands at (22,
					// 7, 2).
					variables.setList(22, 7, args[2] - 1, variables.getChild(args[1], args[2], args[3]));
					break;
				}
				// 槽 5、6 写入 (22, 8, …)
				case 5:
				case 6: {
					variables.setList(22, 8, args[2] - 5, variables.getChild(args[1], args[2], args[3]));
					break;
				}
				}
				break;
			}
			}
			break;
		}

		case 22: {
			// Removal passes true only when a fourth operand exists and is nonzero.
			if (count < 4 || args[4] == 0) {
				this.variables.removeIndex(args[1], args[2], args[3], false);
			} else {
				this.variables.removeIndex(args[1], args[2], args[3], true);
			}
			return;
		}
		case 23: {
			// The cast requires interpreter to be a ScriptInterpreter; anything else throws
			// ClassCastException.
			final ValueStore t12 = ((ScriptInterpreter) interpreter).resolve(args[1], args[2]);
			if (count >= 3 && args[3] != 0) {
				this.variables.removeIndex(t12.getValue2(0), t12.getValue2(1), t12.getValue2(2), true);
				return;
			}
			this.variables.trimSlot(t12.getValue2(0), t12.getValue2(1), t12.getValue2(2));
			return;
		}
		case 24:
		case 36: {
			// -1 表示目标由解释器解析
			if (args[1] == -1) {
				final ValueStore t2 = ((ScriptInterpreter) interpreter).resolve(args[2], args[3]);
				args[1] = t2.getValue2(0);
				args[2] = t2.getValue2(1);
				args[3] = t2.getValue2(2);
			}
			// Code 24 stores a copy of the source list, while 36 stores the same IntMap, so later
			// edits to either location show in both. A missing source does nothing.
			final IntMap d = this.variables.getChild(args[1], args[2], args[3]);
			if (args[4] == -1) {
				final ValueStore t3 = ((ScriptInterpreter) interpreter).resolve(args[5], args[6]);
				args[4] = t3.getValue2(0);
				args[5] = t3.getValue2(1);
				args[6] = t3.getValue2(2);
			}
			if (d != null) {
				this.variables.setList(args[4], args[5], args[6], args[0] == 24 ? d.copy() : d);
			}
			return;
		}
		case 25: {
			this.variables.clearLayer(args[1]);
			return;
		}
		case 26: {
			this.variables.clearCell(args[1], args[2]);
			return;
		}
		case 27: {
			// A string operand is matched by name with lookupInt; a numeric operand goes through
			// getResolved.
			if (Evaluator.isSlotRef(args[5])) {
				this.notifyEngine(args[1], this.lookupInt(args[2], args[3], args[4], ScriptManager.getCurrent().vm.getString(args[5])));
				return;
			}
			this.notifyEngine(args[1], this.getResolved(args[2], args[3], args[4], args[5]));
			return;
		}
		case 28: {
			switch (args[2]) {
			case 0: {
				// Mode 0 takes literal coordinates, and mode 1 resolves them through the current
				// VM first.
				this.notifyEngine(args[1], this.variables.hasSlot(args[3], args[4], args[5]) ? 1 : 0);
				return;
			}
			case 1: {
				final ValueStore e = ScriptManager.getCurrent().vm.resolve(args[3], args[4]);
				this.notifyEngine(args[1], this.variables.hasSlot(e.getValue2(0), e.getValue2(1), e.getValue2(2)) ? 1 : 0);
				return;
			}
			default:
				return;
			}
		}
		case 29: {
			if (Evaluator.isSlotRef(args[1])) {
				this.queueText(this.lookupString(args[1]));
				return;
			}
			this.queueText(String.valueOf(args[1]));
			return;
		}
		case 30: {
			// The scene state is set even with no operand; the map panel only opens when args[1]
			// is present.
			SceneManager.getInstance().setState(6);
			if (count <= 0) {
				return;
			}
			WorldMapPanel.open(args[1]);
			return;
		}
		case 31: {
			if (Evaluator.isSlotRef(args[1])) {
				GameMain.getInstance().addMessage(this.lookupString(args[1]));
				return;
			}
			GameMain.getInstance().addMessage(String.valueOf(args[1]));
			return;
		}
		case 32: {
			if (Evaluator.isSlotRef(args[2])) {
				// Only string references are processed; a numeric operand leaves the VM unchanged.
				ScriptManager.getCurrent().vm.storeString(args[1], TextCodec.instance.replaceDynamic(this.lookupString(args[2]), args[3], args[4], args[5]));
				return;
			}
			return;
		}
		case 33: {
			switch (args[1]) {
			default:
				return;
			case -1: {
				GameConfig2.resetDefaults();
				return;
			}
			case 0: {
				GameConfig2.applySettings();
				return;
			}
			case 1: {
				GameConfig2.resetGame();
				return;
			}
			case 2: {
				GameConfig2.syncSettings();
				GameConfig2.save();
				return;
			}
			case 3: {
				GameConfig2.flushRecorder();
				return;
			}
			}
		}
		case 34: {
			// The operand count picks the scope: 1 clears a layer, 2 a cell and 3 one entry; any
			// other count does nothing.
			switch (count) {
			case 1: {
				this.variables.nullifyAll(args[1]);
				return;
			}
			case 2: {
				this.variables.detachCell(args[1], args[2]);
				return;
			}
			case 3: {
				this.variables.clearValue(args[1], args[2], args[3]);
				return;
			}
			default:
				return;
			}
		}
		case 35: {
			final ValueStore t4 = ((ScriptInterpreter) interpreter).resolve(args[1], args[2]);
			this.variables.clearValue(t4.getValue2(0), t4.getValue2(1), t4.getValue2(2));
			return;
		}
		case 37: {
			GameMain.sceneHandler.sendFinish(null);
			return;
		}
		case 38: {
			// When (1, 20, 0, 14) holds an int, the string in field 57 is used to connect instead
			// of sending a platform order.
			if (this.variables.hasInt(1, 20, 0, 14)) {
				GameMain.getInstance().tryConnect(this.variables.getString(1, 20, 0, 57));
				return;
			}
			PlatformManager.getInstance().sendOrderWithQuery(args[1], this.formatValue(args[2]), this.formatValue(args[3]));
			return;
		}
		case 39: {
			switch (args[1]) {
			case 1: {
				PlatformManager.getInstance().login();
				return;
			}
			case 2: {
				PlatformManager.getInstance().openAccountManager();
				return;
			}
			default:
				return;
			}
		}
		case 40: {
			// The candidate cycle moves one step, and moves a second step when that candidate is
			// already the target, so repeated use does not reselect the current target.
			WorldState.focus.nextCandidate();
			final Unit u = WorldState.focus.getCurrentCandidate();
			if (WorldState.focus.target != null && WorldState.focus.target == u) {
				WorldState.focus.nextCandidate();
			}
			WorldState.focus.setTarget(WorldState.focus.getCurrentCandidate());
			return;
		}
		case 41: {
			GameMain.getInstance().showDialog(this.formatValue(args[1]));
			return;
		}
		case 45: {
			PlatformManager.getInstance().onInitDone();
			return;
		}
		default:
			break;
		}
	}

	// 预加载命令项所需的资源
	public final void prepareCommand(final short[] array) {
		// This mirrors drawItem's lookups so rich-text widths, skill icons and field-54 images are
		// requested before the first draw.
		final String text = this.getText(array[0], array[1], array[2], array[3]);
		if (text.length() > 0 && TextCodec.isTagStart(text.charAt(0))) {
			TextCodec.measureMaxWidth(text);
			return;
		}
		switch (array[0]) {
		case 12:
		case -1:
			break;
		case 10: {
			switch (array[1]) {
			case 0: {
				int n = 0;
				int n2 = 0;
				int n3 = 0;
				switch (array[2]) {
				case 0:
				case 1:
				case 2:
				case 3: {
					n = 22;
					n2 = 7;
					n3 = array[2];
					break;
				}
				case 4:
				case 5: {
					n = 22;
					n2 = 8;
					n3 = array[2] - 4;
					break;
				}
				}
				final SkillInstance skill = WorldState.focus.getSkill(this.getNumber(n, n2, n3, 41));
				if (skill != null && skill.icon == null) {
					skill.icon = ResourceManager.acquireSprite(this.getText(n, n2, n3, 54));
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			switch (array[3]) {
			case 54: {
				this.getImage(text);
				break;
			}
			default:
				break;
			}
			break;
		}
	}

	// 当前帧号
	public final int getFrameCount() {
		return GameMain.frameCount;
	}

	// 从图片缓存取句柄，未命中时加载并登记
	public CacheHandle getImage(String name) {
		// On a miss, the handle is created and cached at once, even though it may not be ready
		// yet.
		CacheHandle cacheHandle = (CacheHandle) imageCache.get(name);
		if (cacheHandle == null) {
			cacheHandle = ResourceManager.acquireSprite(name);
			imageCache.put(name, cacheHandle);
		}
		cacheTouches.put(name.hashCode(), 1);
		return cacheHandle;
	}

	// 取变量文本：覆写层优先，字符串优先于整数
	public final String getText(final int n, final int n2, final int n3, final int n4) {
		// The lookup order is overlay string, overlay int, base string, base int; an absent value
		// or scope −1 gives "".
		String s = "";
		switch (n) {
		default: {
			if (this.overlayStore != null && this.overlayStore.testCellFlag(n, n2, n3, n4)) {
				s = this.overlayStore.getString(n, n2, n3, n4);
			} else if (this.overlayStore != null && this.overlayStore.hasInt(n, n2, n3, n4)) {
				s = String.valueOf(this.overlayStore.getInt(n, n2, n3, n4));
			} else if (this.variables.testCellFlag(n, n2, n3, n4)) {
				s = this.variables.getString(n, n2, n3, n4);
			} else if (this.variables.hasInt(n, n2, n3, n4)) {
				s = String.valueOf(this.variables.getInt(n, n2, n3, n4));
			}
			if (s.length() > 0) {
				return s;
			}
			return "";
		}
		case -1: {
			return "";
		}
		}
	}

	// 同步并写入整数变量；技能槽变化时刷新技能
	public void setVariableAndNotify(int n, int n2, int n3, int n4, int n5) {
		// The hook runs before the write. A field-41 change in layer 22, groups 5..7, also
		// refreshes equipped skills, but only while the current scene is the SceneManager
		// instance.
		GameConfig2.checkKeyEvent(n, n2, n3, n4, n5);
		this.variables.setInt(n, n2, n3, n4, n5);
		switch (n) {
		case 22: {
			switch (n2) {
			default:
				break;
			case 5:
			case 6:
			case 7: {
				if (n4 == 41 && GameMain.getInstance().currentScene == SceneManager.getInstance()) {
					WorldState.focus.refreshEquippedSkills();
					break;
				}
				break;
			}
			}
			break;
		}
		}
	}

	// 绘制消息框、居中提示与侧消息
	public void drawMessages(Graphics canvas) {
		int baseY = ScreenSize.screenHeight - 38;
		if (effectQueue.size() > 0) {
			TextRun menuItem = (TextRun)effectQueue.get(0);
			// Created on first use with whichever overlayStore is set at that moment.
			if (overlayScript == null) {
				overlayScript = new ScriptPlayer(new Script(engine, "s34.s", overlayStore));
			}
			Widget aimageitem = ScriptManager.scripts.loadScreen(34).children[0];
			int width = aimageitem.thirdArg();
			int x = aimageitem.firstArg();
			// The box height is the wrapped text height plus 10. Cell 2 is moved by the old fourth
			// argument minus this height, and cell 4 takes the new height.
			int l2 = menuItem.getCachedValue(width - 20) + 10;
			aimageitem.setCell(2, aimageitem.getCell(2) + aimageitem.fourthArg() - l2);
			aimageitem.setCell(4, l2);
			int y = aimageitem.secondArg();
			final ScriptPlayer scriptPlayer = (ScriptPlayer)overlayScripts.get("s69.s");
			int n;
			// While s69.s is present and not in state 4, the box is raised by 40 px.
			if (scriptPlayer == null || scriptPlayer.state == 4) {
				n = 0;
			} else {
				n = -40;
			}
			// 滑入、排队加速、滑出
			if (effectQueue.size() == 1 && animTick < 10) {
				n += l2 * (10 - animTick) / 10;
			} else if (effectQueue.size() > 1 && animTick > 30 - effectQueue.size() * 3) {
				animTick = 9;
				effectQueue.removeFirst();
			} else if (animTick > 65) {
				n += l2 * (animTick - 65) / 10;
			}
			overlayScript.setOrigin(0, n);
			overlayScript.render(canvas);
			overlayScript.setOrigin(0, 0);
			ScriptManager.setCurrent(null);
			int c = menuItem.getItemCount(width - 20);
			menuItem.draw(canvas, 0, c, width - 20, x + 10, n + y + 5);
			++animTick;
			// With one message, it is removed when animTick reaches 75.
			if (animTick + effectQueue.size() > 75) {
				animTick = 0;
				effectQueue.removeFirst();
			}
		}
		if (this.textQueue.size() > 0) {
			final String s = (String) this.textQueue.get(0);
			// The box width is the text width plus 20, capped at half the screen. The box is
			// centred, and the text is stored at (1, 0, 0, 57) before screen 48 is painted.
			int n2 = TextCodec.measureMaxWidth(s) + 20;
			if (n2 > ScreenSize.halfWidth) {
				n2 = ScreenSize.halfWidth;
			}
			final int n3 = TextCodec.measureWidth(s, n2 - 20) + 20;
			final int n4 = (ScreenSize.screenWidth - n2) / 2;
			final int n5 = ScreenSize.halfHeight - n3 / 2;
			ScriptManager.scripts.loadScreen(48).children[0].setArgs(n4, n5, n2, n3);
			ScriptManager.setCurrent(null);
			this.variables.setValue(1, 0, 0, 57, s);
			ScriptManager.scripts.loadScreen(48).paint(canvas);
			++this.textTimer;
			if (this.textTimer + this.textQueue.size() * 10 > 40) {
				this.textTimer = 0;
				this.textQueue.removeFirst();
			}
		}

		if (messageQueue.size() > 0) {
			final String s = (String) messageQueue.get(0);
			// A backlog raises the timer by the queue size each frame. The timer is clamped to 46,
			// then five frames move the text left and down before the message is removed at 51.
			if (messageTimer > 50) {
				messageTimer = 0;
				messageQueue.removeFirst();
			} else if (messageTimer > 45) {
				final int n6 = messageTimer - 45;
				Painter.drawStyledText(canvas, s, -1, 330 - n6 * 4, 280 + n6 * 14, 1000, 0, 0);
				++messageTimer;
			} else {
				Painter.drawStyledText(canvas, s, -1, 330, 280, 1000, 0, 0);
				messageTimer += messageQueue.size();
				if (messageTimer > 45) {
					messageTimer = 46;
				}
			}
		}

	}

	// 用界面 68 绘制带文本与数值的标签
	public void drawLabel(Graphics canvas, String text, int n, int n2, int n3, int n4) {
		Screen2 screen = ScriptManager.scripts.loadScreen(68);
		// Cell 3 of screen 68's first child takes n4, while the value and text go into (1, 12, 0)
		// fields 32 and 57.
		screen.children[0].setCell(3, n4);
		this.variables.setInt(1, 12, 0, 32, n);
		this.variables.setValue(1, 12, 0, 57, text);
		screen.paintAt(canvas, n2, n3);
	}

	// ID 未登记时返回 true
	public final boolean isIdFree(final int n) {
		return !this.pendingIds.containsKey(n);
	}

	// 取整数变量：少数字段为固定值或走频道管理器，其余覆写层优先
	public final int getNumber(final int n, final int n2, final int n3, final int n4) {
		// (1, 20, …, 19) always gives 3 and (1, 20, …, 41) gives 104. Layer 7, field 55 reads the
		// channel slot; any other case prefers the overlay.
		switch (n) {
		case -1:
			return 0;
		case 1: {
			if (n2 == 20) {
				switch (n4) {
				case 19: {
					return 3;
				}
				case 41: {
					return 104;
				}
				}
			}
			break;
		}
		case 7: {
			switch (n4) {
			case 55: {
				return ChannelManager.getInstance().getSlotValue(n2, n3);
			}
			}
			break;
		}
		}
		return (this.overlayStore != null && this.overlayStore.hasInt(n, n2, n3, n4)) ? this.overlayStore.getInt(n, n2, n3, n4) : this.variables.getInt(n, n2, n3, n4);
	}

	// 取（必要时创建）覆层脚本并启动
	public final ScriptPlayer getOverlayScript(String scriptPath) {
		// The player is created with the current overlayStore only once per path, but it is
		// resumed on every call.
		if (!overlayScripts.containsKey(scriptPath)) {
			ScriptPlayer script = new ScriptPlayer(new Script(engine, scriptPath, overlayStore));
			overlayScripts.put(scriptPath, script);
		}
		ScriptPlayer script = (ScriptPlayer)overlayScripts.get(scriptPath);
		script.resume();
		return script;
	}

	public final void onLevelEvent(int n) {
		GameMain.getInstance().setKeyPending(n);
	}

	// 绘制所有脚本
	public void drawAllScripts(Graphics canvas) {
		// Draw order is overlay, main, active, then effect scripts, so effect scripts end up on
		// top.
		drawScripts(canvas, overlayScripts);
		drawScripts(canvas, mainScripts);
		if (activeScript != null && activeScript.isActive()) {
			activeScript.render(canvas);
		}
		drawScripts(canvas, effectScripts);
	}

	public final int[] getTempPair() {
		return tempPair;
	}

	// 屏幕高度
	public final int getHeight() {
		return ScreenSize.screenHeight;
	}

	// 统计物品栏中指定类型的数量合计
	public int countItems(int category) {
		int total = 0;
		// Layers 20–24 of layer 13 are scanned, and field 46 is summed for entries whose field 11
		// matches. Two matching entries holding 3 and 4 give 7.
		for (int layer = 20; layer <= 24; layer++) {
			IntMap group = variables.getCell(13, layer);
			if (group != null) {
				for (int index = 0; index < group.size(); index++) {
					IntMap entry = (IntMap)group.objectAt(index);
					if (entry != null) {
						int type = entry.getInt(11);
						if (type == category) {
							total += entry.getInt(46);
						}
					}
				}
			}
		}
		return total;
	}

	// 取列表长度，覆写层优先
	public final int getCount(final int n, final int n2, final int n3, final int n4) {
		int size = 0;
		if (n != -1) {
			IntMap map;
			if (this.overlayStore != null && this.overlayStore.hasObject(n, n2, n3, n4)) {
				map = this.overlayStore.getList(n, n2, n3, n4);
			} else {
				map = this.variables.getList(n, n2, n3, n4);
			}
			size = 0;
			if (map != null) {
				size = ((map.size() >= 1) ? map.size() : 0);
			}
		}
		return size;
	}

	// 取主脚本：不存在时创建，已存在时重新加载并启动
	public final ScriptPlayer getMainScript(String scriptPath) {
		// A new player is stored without being resumed. An existing one is reopened and resumed.
		if (!scriptPath.endsWith(".s")) {
			scriptPath += ".s";
		}
		ScriptPlayer script;
		if (!mainScripts.containsKey(scriptPath)) {
			mainScripts.put(scriptPath, new ScriptPlayer(new Script(engine, scriptPath, overlayStore)));
			script = (ScriptPlayer)mainScripts.get(scriptPath);
		} else {
			script = (ScriptPlayer)mainScripts.get(scriptPath);
			script.open(scriptPath);
			script.resume();
		}
		return script;
	}

	public void drawMainScripts(Graphics canvas) {
		drawScripts(canvas, overlayScripts);
		drawScripts(canvas, mainScripts);
	}

	// 屏幕宽度
	public final int getScreen() {
		return ScreenSize.screenWidth;
	}

	// 查找物品栏中指定类型物品的 41 号字段
	public int findItemQuantity(int name) {
		// This returns field 41 of the first entry whose field 11 matches, scanning from layer 20
		// upward; it returns 0 when nothing matches.
		for (int layer = 20; layer <= 24; layer++) {
			IntMap group = variables.getCell(13, layer);
			if (group != null) {
				for (int index = 0; index < group.size(); index++) {
					IntMap entry = (IntMap)group.objectAt(index);
					if (entry != null) {
						int type = entry.getInt(11);
						if (type == name) {
							return entry.getInt(41);
						}
					}
				}
			}
		}
		return 0;
	}

	// 取引用值，覆写层优先
	public final int getResolved(final int n, final int n2, final int n3, final int n4) {
		final int k = this.overlayStore.findIndex(n, n2, n3, n4);
		if (k < 0) {
			return this.variables.findIndex(n, n2, n3, n4);
		}
		return k;
	}

	// 绘制当前主脚本与效果脚本
	public void drawEffectScripts(Graphics canvas) {
		if (activeScript != null && activeScript.isActive()) {
			activeScript.render(canvas);
		}
		drawScripts(canvas, effectScripts);
	}

	// 停止所有集合中同名的脚本并释放其资源
	public void closeScript(String name) {
		if (!name.endsWith(".s")) {
			name = name + ".s";
		}
		// The name is popped in all four collections, but the players stay in their maps.
		Object main = mainScripts.get(name);
		if (main != null) {
			((ScriptPlayer) main).popScript();
		}
		Object effect = effectScripts.get(name);
		if (effect != null) {
			((ScriptPlayer) effect).popScript();
		}
		Object overlay = overlayScripts.get(name);
		if (overlay != null) {
			((ScriptPlayer) overlay).popScript();
		}
		Object extra = extraScripts.get(name);
		if (extra != null) {
			((ScriptPlayer) extra).popScript();
		}
		// The active script is popped only while active and only when its script name equals the
		// normalised name.
		if (activeScript != null && activeScript.isActive() && activeScript.script.name.equals(name)) {
			activeScript.popScript();
		}
		ScriptManager.quickBar.release(name);
	}

	// 停止主脚本并销毁效果与扩展脚本
	public void releaseEffects() {
		// The active script is popped but kept for reuse by loadScript. The main and overlay
		// collections are left untouched.
		if (activeScript != null) {
			activeScript.popScript();
		}
		disposeScripts(effectScripts);
		disposeScripts(extraScripts);
		ScriptManager.quickBar.activate(9);
	}

	// 登记待提示的变量四元组，持续 30 帧
	public void setPendingCommand(int a0, int a1, int a2, int a3) {
		// Values are narrowed to short, so coordinates outside −32768..32767 wrap.
		pendingTarget[0] = (short) a0;
		pendingTarget[1] = (short) a1;
		pendingTarget[2] = (short) a2;
		pendingTarget[3] = (short) a3;
		pendingTicks = 30;
	}

	// 绘制效果脚本
	public void drawExtra(Graphics canvas) {
		drawScripts(canvas, effectScripts);
	}

	// 压入文本队列；在对话框中时同时显示到输入框
	public void queueText(String text) {
		// While a dialog is showing, the newest text also becomes the input field's label.
		textQueue.add(text);
		if (hasActiveDialog() && textQueue.size() > 0) {
			inputField.setLabel(text);
		}
	}

	// 分配并登记新ID
	public int getId() {
		// This registers an id the same way as writeState with flag 0, but without writing or
		// sending anything.
		pendingIds.put(idCounter, 0);
		return idCounter++;
	}

	// 推进指定的主脚本
	public final void updateOverlay(String name) {
		Object obj = mainScripts.get(name);
		if (obj != null) {
			((ScriptPlayer)obj).update();
		}
	}

	// 在对话框中时清空文本队列
	public void clearText() {
		// Only while a dialog is showing are the queue and timer cleared.
		if (hasActiveDialog()) {
			textQueue.clear();
			textTimer = 0;
		}
	}

	public void showPopup(String text) {
		// The popup lasts 50 drawPopup calls.
		popupText = text;
		popupTimer = (byte)50;
	}

	public final void tickOverlay() {
		updateScripts(overlayScripts);
	}

	public final void tickEffects() {
		updateScripts(effectScripts);
	}

	public final void tickMain() {
		updateScripts(mainScripts);
	}

	// 销毁全部脚本并释放资源
	public void releaseScripts() {
		disposeScripts(mainScripts);
		disposeScripts(overlayScripts);
		disposeScripts(effectScripts);
		disposeScripts(extraScripts);
		ScriptManager.quickBar.reset();
	}

	// 推进效果脚本，移除已结束的；再推进当前主脚本
	public final void updateEffectScripts() {
		ScriptPlayer scriptPlayer = null;
		// Iterating from the end lets a finished player be removed by key without shifting entries
		// not yet visited.
		for (int i2 = effectScripts.size(); i2 > 0; --i2) {
			scriptPlayer = (ScriptPlayer) effectScripts.valueAt(i2 - 1);
			if (scriptPlayer != null) {
				scriptPlayer.update();
				if (!scriptPlayer.isActive()) {
					scriptPlayer.reset();
					effectScripts.remove(effectScripts.keyAt(i2 - 1));
				}
				// The flag is cleared after every non-null player's update, whether or not that
				// player finished.
				GameMain.clearFlag(-1);
			}
		}
		if (activeScript != null && activeScript.isActive()) {
			activeScript.update();
			GameMain.clearFlag(-1);
		}
	}

	// 物品栏中每个条目都有 41 号字段时返回 true
	public boolean allItemsDone() {
		// The first entry lacking field 41 returns false. Layers with no entries pass, so an empty
		// inventory gives true.
		boolean result = false;
		int layer = 20;

		while (layer <= 24) {
			// The count comes from getValue, which checks the resource cache and overlay first,
			// while the field check reads only the base table.
			final int available = getValue(13, layer);
			for (int i = 0; i < available; ++i) {
				if (!variables.hasInt(13, layer, i, 41)) {
					return result;
				}
			}
			++layer;
		}
		return true;
	}
}
