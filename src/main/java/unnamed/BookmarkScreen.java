/*
 * Shows and edits a tree of bookmarks and folders kept in the static Vector `bookmarks`. Index 0
 * is always a placeholder that renderList reuses as the ".." row, and real entries from index 1
 * link to their folder through parentId, with -1 meaning the root. Commands from soft keys, menus
 * and keys reach onCommand and dispatchAction. These change the Vector, call saveBookmarks to
 * write the whole list to the record store, then rebuild the view through enterFolder, openFolder
 * and renderList. Before a rebuild, updateSelection records focusId, selectedIndex and focusState,
 * and renderList reads them back to restore focus and scroll. Static helpers import text through
 * decodeInto followed by finishImport, and exportBookmarks writes the same backtick-separated
 * format.
 */
package unnamed;

import cn.uc.application.app.WebClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * 书签页
 */
public final class BookmarkScreen extends BaseScreen {

	/**
	 * 焦点恢复状态
	 * -1、0: 重新加载列表时恢复焦点
	 * 1: 不恢复焦点
	 */
	private byte focusState;

	/**
	 * 待解析的导入书签数据，解析后置为 null
	 */
	private static StringBuffer pendingData = null;
	/** A chunk of the pending import could not be decoded. */
	private static boolean importFailed;

	/** 左侧命令 */
	private SoftLabel submitCommand = null;
	/** 右侧命令 */
	private SoftLabel cancelCommand = null;
	/** 退出命令 */
	private SoftLabel exitCommand = null;

	/** 标识数据是否发生了变化 */
	private boolean dirty = false;

	/** 收藏夹数据 */
	public static Vector bookmarks = new Vector();

	/** 下一个书签 ID */
	private static short nextId = 1;

	/** 显示模式 */
	private int mode = 0;

	/** 列表项上下文菜单 */
	private Menu optionsMenu = null;

	/**
	 * 构造方法
	 * 
	 * @param view
	 *            视图
	 * @param host
	 *            上级页面
	 */
	public BookmarkScreen(MainApp view, MenuHost host) {
		// Defaults to mode 2. In this mode no options menu is built, and the left key opens the
		// selected item through exitCommand.
		this(view, host, 2);
	}

	/**
	 * 构造方法
	 * 
	 * @param view
	 *            视图
	 * @param host
	 *            上级页面
	 * @param mode
	 *            显示模式
	 */
	public BookmarkScreen(MainApp view, MenuHost host, int mode) {
		super(view, host);
		this.mode = mode;

		leftLabel = new SoftLabel(Messages.get(3), (short) -1);
		rightLabel = new SoftLabel(Messages.get(8), (short) -1);
		submitCommand = new SoftLabel(Messages.get(26), (short) -1);
		// onCommand matches labels by identity, so cancelCommand must be its own instance even
		// though rightLabel is built from the same message 8.
		cancelCommand = new SoftLabel(Messages.get(8), (short) -1);
		// Mode 4 builds its own menu and lets setCommand supply the back label on the right. Mode
		// 2 puts the exit command on the left with no menu. Every other mode builds the menu and
		// passes both labels to the host.
		switch (mode) {
		case 4:
			buildMenu();
			setCommand(leftLabel, null);
			break;

		case 2:
			exitCommand = new SoftLabel(Messages.get(29), (short) -1);
			setCommand(exitCommand, rightLabel);
			break;

		default:
			buildMenu();
			setCommand(leftLabel, rightLabel);
			break;
		}

		// This context menu is opened by key '1' in mode 4 (see openContextMenu). Its byte codes
		// are action codes that dispatchAction handles, and the entry with code 0 only groups the
		// entry with code 9 beneath it.
		optionsMenu = new Menu(10, -120, this.display, (byte) 0);
		optionsMenu.addItem(Messages.get(35), (byte) 6, null);
		optionsMenu.addItem(Messages.get(13), (byte) 11, null);
		optionsMenu.addItem(Messages.get(18), (byte) 12, null);
		optionsMenu.addItem(Messages.get(14), (byte) 13, null);
		optionsMenu.addItem(Messages.get(15), (byte) 14, null);
		MenuItem item = optionsMenu.addItem(Messages.get(39), (byte) 0, null);
		optionsMenu.addItem(Messages.get(352), (byte) 9, item);
		optionsMenu.addItem(Messages.get(40), (byte) 35, null);

	}

	/**
	 * 判断是否怀旧书签模式
	 * 
	 * @return 怀旧书签模式返回真，否则，返回假
	 */
	private final boolean isBookmarkMode() {
		return mode == 4;
	}

	/**
	 * In mode 4, the display's home label goes straight to the page. Otherwise the options label
	 * paired with no right label, or with the back label, always gets the display's back label,
	 * and the pair goes through the base class. In other modes the pair goes to the host and is
	 * dropped when host is null.
	 */
	public final void setCommand(SoftLabel left, SoftLabel right) {
		if (isBookmarkMode()) {
			if (left == display.homeLabel) {
				this.getScreen().setSoftLabels(left, right);
				return;
			}
			if (left == leftLabel && (right == null || right == display.backLabel)) {
				right = display.backLabel;
			}
			super.setCommand(left, right);
		} else {
			if (host != null) {
				host.setCommands(left, right);
			}
		}
	}

	/**
	 * 获取菜单操作对象
	 * 
	 * @return 菜单操作对象
	 */
	private final Menu getMenu() {
		// Mode 4 uses the menu built by buildMenu. Other modes use the host's menu, so those modes
		// need a non-null host.
		return isBookmarkMode() ? menu : host.hostMenu;
	}

	/**
	 * 获取菜单操作页面
	 * 
	 * @return 菜单操作页面
	 */
	private final MenuHost getScreen() {
		// In mode 4 the page is the display's current page. In other modes it is the host, which
		// also receives repaints and confirmations.
		return isBookmarkMode() ? display.currentPage : host;
	}

	/**
	 * 获取视图
	 * 
	 * @return 视图
	 */
	private ItemData getView() {
		// In mode 4 the view is this screen's own itemData. Otherwise it is whatever the host
		// currently shows, which is the view most recently passed to showView.
		if (isBookmarkMode()) {
			return itemData;
		}
		return this.getScreen().itemData();
	}

	/**
	 * 获取新建视图(怀旧书签模式返回当前视图；否则，返回新建的独立视图)
	 * 
	 * @return 新建视图
	 */
	private final ItemData newView() {
		// Mode 4 refills the same itemData each time and only increases its loadCount. Other modes
		// get a fresh ItemData, which showView must then hand to the host.
		if (isBookmarkMode()) {
			itemData.loadCount++;
			return itemData;
		}
		return ItemData.create();
	}

	/**
	 * 显示指定视图
	 * 
	 * @param doc
	 *            指定视图
	 */
	private final void showView(ItemData doc) {
		// Nothing to do in mode 4, because newView already returned the screen's own itemData.
		if (isBookmarkMode()) {
			return;
		}
		host.showItemData(doc);
	}

	/**
	 * 初始化编辑视图
	 */
	private final void openEditor() {
		// Clears and lays out itemData again for a fresh list or form, only in mode 4. The height
		// is the content area. For example, contentTop 30 and contentBounds[0] 300 give 270.
		if (!isBookmarkMode() || itemData == null) {
			return;
		}
		int top = MainApp.contentTop;
		int width = MainApp.screenWidth;
		int contentHeight = MainApp.contentBounds[0] - MainApp.contentTop;
		int marginLeft = MainApp.marginLeft;
		itemData.setLayoutMode(true);
		itemData.clear();
		itemData.styleFlags |= 6;
		itemData.setMode(9);
		itemData.setBounds(top, width, contentHeight);
		itemData.setMargins(marginLeft, MainApp.contentBounds[0] - itemData.bottomOffset);
		itemData.layout();
	}

	/*
	 * 更新焦点项
	 */
	private void updateSelection(int command) {
		// Command 12 skips reading the selection, because it is called after a deletion and the
		// focusId that already points at a neighbour must survive.
		MenuItem selectedItem = null;
		if (command != 12) {
			selectedItem = getSelectedItem();
		}

		// Other commands record nothing. Only -7, -6 and -1 set focusState to -1, which means
		// restore the focus.
		if (command != 11 && command != 21 && command != 22 && command != 1 && command != 13 && command != 14
				&& command != 12 && command != 15 && command != 2 && command != 3) {
			if (command == -7 || command == -6 || command == -1) {
				focusState = -1;
			}
			return;
		}

		// Of the commands listed above, 2, 3, 12, 13 and 14 set 0, so renderList restores focus on
		// the rebuilt list. Commands 1, 11, 15, 21 and 22 set 1, so it does not.
		if (command != 11 && command != 21 && command != 22 && command != 1 && command != 53 && command != 15) {
			focusState = 0;
		} else {
			focusState = 1;
		}

		if (selectedItem != null) {
			// The hashCode is the same key that renderList compares against each row's item.
			focusId = selectedItem.hashCode();
		}
		// The scroll position is always taken from itemData, in every mode.
		selectedIndex = itemData.scrollPos;
	}

	/**
	 * 退出页面
	 */
	private final void dismiss() {
		if (isBookmarkMode()) {
			return;
		}
		host.close();
	}

	/**
	 * 显示根目录
	 * 
	 * @param doc
	 *            视图
	 */
	public final void showRootFolder(ItemData doc) {
		// Reloads the Vector and nextId from storage before opening the root, so unsaved in-memory
		// changes are replaced.
		resetToRoot();
		openFolder(doc, "/", (short) -1);
	}

	/**
	 * 重置为根目录
	 */
	public final void resetToRoot() {
		// loadNextId rereads the record store into the shared Vector and overwrites nextId, which
		// is 0 when nothing is stored.
		currentFolder = -1;
		loadNextId();
	}

	/**
	 * Adds one row per item of currentFolder to doc, in Vector order. It then restores focus and
	 * scroll when updateSelection asked for it, and otherwise focuses the first useful row.
	 */
	public final void renderList(ItemData doc) {
		doc.options |= 5;
		// When attribute flag 32 is set, the begin/end update pair and the final focus call are
		// skipped, and rows are only appended.
		boolean shouldFormat = !FontUtil.hasFlag(doc.attributes, 32);
		MainApp.getInstance().getLinkStore();
		if (shouldFormat) {
			doc.beginUpdate(true);
		}

		int size = bookmarks.size();

		int line = 0;

		// In a subfolder, the placeholder at index 0 becomes the ".." row. Its id is set to the
		// current folder's parent so that opening it goes up one level, and flags 3 mark it as a
		// folder with flag 2, which the edit, delete and paint paths treat specially.
		if (currentFolder != -1) {
			MenuItem item = (MenuItem) bookmarks.elementAt(0);

			item.id = findById(currentFolder).parentId;
			item.parentId = currentFolder;
			item.flags = 3;

			line++;

			Strings.addRow(doc, 0, 0);
		}

		doc.focusTable = doc.table;

		// Starts at 1 to skip the placeholder. addRow gets the Vector index i and the row number,
		// and getSelectedItem and paintItem read these back from the row data.
		for (int i = 1; i < size; i++) {
			MenuItem item = (MenuItem) bookmarks.elementAt(i);

			int id = item.hashCode();
			if (item.parentId != currentFolder) {
				continue;
			}

			Strings.addRow(doc, i, line++);

			// The row just added (table.count - 1) takes focus when its item matches focusId.
			// focusId is then cleared, so only the first match counts.
			if (focusId == id && (focusState == -1 || focusState == 0)) { // 恢复焦点
				doc.focusTable = doc.table;
				doc.focusIndex = doc.table.count - 1;
				focusId = 0;
			}
		}

		// The saved scroll position is applied once and then reset to -1, so later rebuilds do not
		// jump back to it.
		if (selectedIndex != -1 && doc.focusTable != null && doc.focusIndex != -1 && (focusState == -1 || focusState == 0)) { // 恢复滚动位置
			doc.scrollTarget = doc.scrollPos = selectedIndex;
			selectedIndex = -1;
		}

		// Default focus: in a subfolder with more rows than the ".." row, the focus goes to row 1,
		// the first real item. Otherwise it goes to row 0. For example, ".." plus three items
		// gives a count of 4 and focus index 1.
		if (doc.focusTable != null && doc.focusIndex == -1) {
			if (doc.focusTable.count > 1 && currentFolder != -1) {
				doc.anchorIndex = 1;
				doc.focusIndex = 1;
			} else {
				doc.anchorIndex = 0;
				doc.focusIndex = 0;
			}
		}

		if (shouldFormat) {
			doc.endUpdate(true);
			doc.form.focus(doc.focusTable, doc.focusIndex, 0);
		}
	}

	/**
	 * 打开指定目录
	 * 
	 * @param doc
	 *            视图
	 * @param title
	 *            目录路径
	 * @param id
	 *            目录 ID
	 */
	private void openFolder(ItemData doc, String title, short id) {

		openEditor();

		// path is kept for the title and is rebuilt by enterFolder from the parent chain.
		path = title;

		currentFolder = id;

		try {
			doc.setUrl("ext:bmk");
			// Only subfolders show their path after the message. The root shows the message
			// followed by a single space.
			doc.setTitle(FontUtil.format(Messages.get(6), " " + (currentFolder == -1 ? "" : path)));

			renderList(doc);
		} catch (Exception e) {
		}
	}

	/**
	 * 通过 ID 查找条目
	 * 
	 * @param id
	 *            条目 ID
	 * @return 条目
	 */
	private static MenuItem findById(int id) {
		// Linear search from index 1, returning the first item with that id or null. Skipping
		// index 0 keeps the ".." placeholder's borrowed id from ever matching.
		Vector vector = bookmarks;
		int size = bookmarks.size();
		for (int i = 1; i < size; i++) {
			MenuItem item = (MenuItem) vector.elementAt(i);
			if (item.id == id) {
				return item;
			}
		}
		return null;
	}

	/**
	 * 获取子项
	 * 
	 * @param id
	 *            指定 ID
	 * @return 子项
	 */
	private static MenuItem[] findChildren(int id) {
		// Only direct children, in Vector order. The result is an empty array, never null, when
		// there are none.
		int size = bookmarks.size();
		Vector vector = new Vector();
		for (int i = 1; i < size; i++) {
			MenuItem item = (MenuItem) bookmarks.elementAt(i);
			if (item.parentId == id) {
				vector.addElement(item);
			}
		}
		MenuItem[] children = new MenuItem[vector.size()];
		vector.copyInto(children);
		return children;
	}

	/**
	 * 添加目录选择表单域
	 * 
	 * @param doc
	 *            视图
	 */
	private void addFormFields(ItemData doc) {
		// Select field "cl": the first option "-1" stands for the root, then every folder (flag
		// bit 1) follows with its id as the value. The current folder is preselected.
		doc.addSelect(0, "cl", doc.font, false);

		doc.addOption(Messages.get(31), "-1", false);
		int size = bookmarks.size();
		for (int i = 1; i < size; i++) {
			boolean selected = false;
			MenuItem model = (MenuItem) bookmarks.elementAt(i);
			int type = model.flags;
			if ((type & 1) == 1) {
				if (model.id == currentFolder) {
					selected = true;
				}
				doc.addOption(model.title, String.valueOf(model.id), selected);
			}
		}
		doc.endSelect(0);
	}

	/**
	 * 显示编辑表单
	 * 
	 * @param doc
	 *            视图
	 * @param type
	 *            类型
	 * @param name
	 *            书签名称
	 * @param value
	 *            书签地址
	 * @param id
	 *            书签 ID
	 */
	private void showEditForm(ItemData doc, int type, String name, String value, int id) {

		// type 0 adds a bookmark, 1 adds a folder, 2 edits a bookmark, 3 edits a folder, and 4
		// adds a bookmark marked with field "w". The form url chosen here is what onCommand
		// matches when the form is submitted.
		openEditor();

		try {
			String command = null;
			String form = "ext:bmk";
			doc.beginUpdate(true);
			boolean isWapBookmark = false;
			switch (type) {
			// Case 4 sets the flag, becomes type 0 and falls through into case 0's form.
			case 4:
				isWapBookmark = true;
				type = 0;
			case 0:
				doc.setTitle(Messages.get(10));
				doc.addText(Messages.get(23).toCharArray());
				command = "-add-bookmark";
				break;
			case 1:
				doc.setTitle(Messages.get(11));
				doc.addText(Messages.get(11).toCharArray());

				command = "-add-catalog";
				break;
			case 2:
				doc.setTitle(Messages.get(27));
				doc.addText(Messages.get(24).toCharArray());

				command = "-mod-bookmark";
				break;
			case 3:
				doc.setTitle(Messages.get(28));
				doc.addText(Messages.get(22).toCharArray());

				command = "-mod-catalog";
				break;
			}

			// For example, "ext:bmk" + "-mod-catalog" gives "ext:bmk-mod-catalog".
			doc.setUrl(form + command);
			doc.options |= 7;
			doc.newLine();

			doc.addTextField(0, "n", null, name, doc.font, 1, 1024, -1, 1, 0, false);

			if (type == 0 || type == 2) {
				// An address starting with "ext:" is carried in a plain field rather than an
				// editable text field. Any other address gets a label and an editable field "v".
				if (FontUtil.isNotEmpty(value) && value.startsWith("ext:")) {
					doc.addField(0, "v", null, value);
				} else {
					doc.addText(Messages.get(25).toCharArray());
					doc.newLine();
					doc.addTextField(0, "v", null, value, doc.font, 1, 1024, -1, 1, 0, false);
				}

				if (type == 0) {
					doc.newLine();
					doc.addText(Messages.get(22).toCharArray());
					doc.newLine();
					addFormFields(doc);
				}
			}

			// Edit forms carry the item id in "i", so that on submit onCommand can find the item
			// with findById.
			if (type == 2 || type == 3) {
				doc.addField(0, "i", null, String.valueOf(id));
			}

			// When "w" is present on submit, flag 0x10 is added to the new bookmark.
			if (isWapBookmark) {
				doc.addField(0, "w", null, "1");
			}

			doc.endUpdate(true);
		} catch (Exception e) {
		}
	}

	/**
	 * 显示根目录
	 */
	public final void goToRoot() {
		enterFolder((short) -1);
	}

	/**
	 * 刷新列表
	 */
	private void refreshFolder() {
		enterFolder(currentFolder);
	}

	/**
	 * 进入指定目录
	 * 
	 * @param folderId
	 *            指定 ID
	 */
	private void enterFolder(short folderId) {
		// Builds the path by walking parentId up to the root, pushing titles and popping them in
		// reverse. For example, folder "News" inside "Daily" gives "/Daily/News/". The walk also
		// stops at an id that no longer exists.
		currentFolder = folderId;
		short id = currentFolder;
		String title = "/";
		Stack stack = new Stack();
		MenuItem item;
		while (id != -1 && (item = findById(id)) != null) {
			stack.push(item.title);
			id = item.parentId;
		}

		while (stack.size() != 0) {
			String head = (String) stack.pop();
			title = title + head + "/";
		}

		path = title;
		// The view is filled by openFolder before showView hands it to the host.
		ItemData doc = newView();

		openFolder(doc, path, currentFolder);

		showView(doc);

		// Puts back the normal labels for the mode, because edit forms replace them with submit
		// and cancel.
		if (isBookmarkMode()) {
			setCommand(leftLabel, null);
		} else if (mode != 2) {
			setCommand(leftLabel, rightLabel);
		} else {
			setCommand(exitCommand, rightLabel);
		}

		getScreen().repaint();
	}

	/**
	 * 打开编辑表单
	 * 
	 * @param type
	 *            类型
	 * @param name
	 *            名称
	 * @param value
	 *            地址
	 */
	public final void openEditForm(int type, String name, String value) {
		// The id passed is -1 because add forms carry no "i" field.
		ItemData doc = newView();
		showEditForm(doc, type, name, value, -1);
		showView(doc);
		setCommand(submitCommand, cancelCommand);
		doc.activate(true, -1);
	}

	/**
	 * 是否为子项
	 * 
	 * @param parentId
	 *            父目录 ID
	 * @param childId
	 *            子目录 ID
	 * @return 子项返回真，否则，返回假
	 */
	private static boolean isDescendant(int parentId, int childId) {
		// Returns true when parentId is any ancestor of childId, walking up until an item sits at
		// the root. For example, with A(1) at the root, B(2) in A and C(3) in B, isDescendant(1,
		// 3) checks C's parent 2, then B's parent 1, and returns true.
		boolean result = false;
		MenuItem node;
		while ((node = findById(childId)).parentId != -1) {
			if (node.parentId == parentId) {
				result = true;
				break;
			}
			childId = node.parentId;
		}
		return result;
	}

	/**
	 * 获取当前选中项
	 * 
	 * @return 当前选中项
	 */
	public final MenuItem getSelectedItem() {
		ItemData doc = getView();
		// Token type 59 marks a bookmark list row; any other focused token yields null.
		byte[] token = ItemData.getToken(doc.focusTable, doc.focusIndex);
		if (token == null || token[0] != 59) {
			return null;
		}
		// The row data holds the Vector index in slot 0. Index 0 is accepted, so the ".." row
		// returns the placeholder with flags 3.
		int dataIndex = BytesUtil.readValue(token, MenuHost.dataOffset, 0);

		Object[] row = (Object[]) doc.rowData.elementAt(dataIndex);
		int modelId = ((Integer) row[0]).intValue();

		if (modelId >= 0 && modelId < bookmarks.size()) {
			return (MenuItem) bookmarks.elementAt(modelId);
		}
		return null;
	}

	/**
	 * 绘制 Item
	 * 
	 * @param g
	 *            画笔
	 * @param doc
	 *            视图
	 * @param token
	 *            Token 数据
	 * @param data
	 *            行数据
	 * @return 绘制成功，返回真，否则，返回假
	 */
	public static final boolean paintItem(Painter g, ItemData doc, byte[] token, Object data) {
		// Draws one row: a striped background, an icon and the title clipped with "...". Returns
		// false when there is no row data, no token or no item.
		if (data == null) {
			return false;
		}
		Object[] attrs = (Object[]) data;

		int modelId = ((Integer) attrs[0]).intValue();
		int rowId = ((Integer) attrs[1]).intValue();

		MenuItem item = (MenuItem) bookmarks.elementAt(modelId);

		if (token == null || item == null) {
			return false;
		}

		// The row's position comes from the token at offset 1, and its width and line height from
		// offset 5.
		int x = BytesUtil.readFirst(token, 1);
		int y = BytesUtil.readSecond(token, 1);
		int lineHeight = BytesUtil.readSecond(token, 5);
		int width = BytesUtil.readFirst(token, 5);

		if (!RecordSettings.isBackgroundDisabled()) {
			// Rows alternate between two theme colours by parity: row 0 uses colour 308 and row 1
			// uses colour 309.
			int background = (rowId % 2 == 0) ? RecordSettings.themeColors[308] : RecordSettings.themeColors[309];
			g.setColor(background);
			g.fillRect(x, y, width, lineHeight);
		}

		// Centres a 15-pixel icon. For example, a line height of 25 gives y + 5.
		int startY = y + ((lineHeight - 15) >> 1);

		Image icon = null;
		// Folders use image 27 for the ".." row (flag 2) and 26 otherwise. Bookmarks use image 28.
		if ((item.flags & 1) == 1) {
			if (FontUtil.hasFlag(item.flags, 2)) {
				icon = RecordSettings.getThemeImage(27);
			} else {
				icon = RecordSettings.getThemeImage(26);
			}
		} else if ((item.flags & 1) == 0) {
			icon = RecordSettings.getThemeImage(28);
		}

		if (icon != null) {
			// Anchor 20 is the MIDP TOP | LEFT anchor (16 + 4).
			g.drawImage(icon, x, startY, 20);
		}

		// The title area starts 13 pixels right of the icon position and loses the same 13 pixels
		// of width, with 2 more pixels of padding applied below.
		int dx = x + 13;
		int dy = y;
		int dw = width - 13;
		int dh = lineHeight;
		g.setColor(RecordSettings.themeColors[245]);

		// The space is written back into the item, so a later save stores it as the title.
		if (FontUtil.isEmpty(item.title)) {
			item.title = " ";
		}

		g.setFont(doc.font);
		g.drawTextClipped(item.title, dx + 2, dy, dw - 2, dh, 1, 2, "...", true, 0);

		return true;

	}

	/**
	 * 处理软按键命令
	 * 
	 * @param command
	 *            软按键命令
	 */
	public final void onCommand(SoftLabel command) {
		if (command == null) {
			return;
		}
		/**
		 * 选项
		 */
		if (command == this.leftLabel) {
			getMenu().show(getScreen());
			getScreen().repaint();
		} else
		/**
		 * 返回
		 */
		if (command == rightLabel) {
			// Right key: close an open menu first. Otherwise go up one folder, or, at the root,
			// leave the screen and report changes.
			if (getMenu() != null && getMenu().state == 1) {
				getMenu().close();
				getScreen().repaint();
			} else {
				// 非根目录返回上级目录，根目录退出
				if (currentFolder != -1) {
					short parentId = findById(currentFolder).parentId;
					enterFolder(parentId);
				} else {
					saveAndExit();
					display.refresh();
				}
			}
		} else
		/**
		 * 确认
		 */
		if (command == submitCommand) {
			ItemData doc = getView();

			// Form values are looked up by field name with FormParser using the names and values
			// arrays.
			String[][] values = doc.form.getValues();

			MenuItem item = new MenuItem();
			if (doc.url.equals("ext:bmk-add-bookmark")) {
				String name = FormParser.getValue(values[0], values[1], "n");
				String url = FormParser.getValue(values[0], values[1], "v");
				String wap = FormParser.getValue(values[0], values[1], "w");
				// The target folder stays -1 (the root) when "cl" is missing or not a number.
				int id = -1;
				try {
					id = Integer.parseInt(FormParser.getValue(values[0], values[1], "cl"));
				} catch (Exception e) {
				}
				if (name == null || name.length() == 0 || url == null || url.length() == 0) {
					display.showMessage(Messages.get(33));
					return;
				}
				item.title = name;
				item.url = url;
				// Flags 4 mark a plain bookmark, with bit 1 clear so it is not a folder. Bit 0x10
				// is the flag that openSelected and export read as the direct flag.
				item.flags = 4;
				if (wap != null) {
					item.flags |= 0x10;
				}
				// nextId is increased before use, so new IDs start at the stored value plus one.
				// For example, a stored value of 5 gives ID 6. The short wraps past 32767.
				nextId++;
				item.id = nextId;
				item.parentId = (short) id;

				// An item with the same title and kind already in the target folder is not added.
				// Action 33 asks whether to replace it, using the pair (existing item, new item).
				MenuItem repeated = findDuplicate(item, item.parentId);
				if (repeated != null) {
					dispatchAction((byte) 33, new MenuItem[] { repeated, item });
					display.refresh();
					return;
				}
				addItem(item);
			} else if (doc.url.equals("ext:bmk-add-catalog")) {
				String name = FormParser.getValue(values[0], values[1], "n");

				if (name == null || name.length() == 0) {
					display.showMessage(Messages.get(33));
					return;
				}

				// New folders always go into the current folder, with a sanitised title and flags
				// 5 (bit 1 marks a folder).
				item.title = FontUtil.sanitize(name);
				item.url = "";
				item.flags = 5;
				nextId++;
				item.id = nextId;
				item.parentId = currentFolder;
				if (findDuplicate(item, item.parentId) != null) {
					display.showMessage(Messages.get(41));
					return;
				}
				addItem(item);
			} else if (doc.url.equals("ext:bmk-mod-bookmark")) {
				String name = FormParser.getValue(values[0], values[1], "n");
				String url = FormParser.getValue(values[0], values[1], "v");

				if (name == null || name.length() == 0 || url == null || url.length() == 0) {
					display.showMessage(Messages.get(33));
					return;
				}
				String id = FormParser.getValue(values[0], values[1], "i");

				// Edits change the existing item in place, found by the hidden "i" field, and save
				// at once.
				item = findById(Integer.parseInt(id));
				item.title = name;
				item.url = url;
				saveBookmarks();
			} else if (doc.url.equals("ext:bmk-mod-catalog")) {
				String name = FormParser.getValue(values[0], values[1], "n");

				if (name == null || name.length() == 0) {
					display.showMessage(Messages.get(33));
					return;
				}
				String id = FormParser.getValue(values[0], values[1], "i");
				item = findById(Integer.parseInt(id));
				item.title = name;
				saveBookmarks();
			} else if (doc.url.equals("ext:bmk-list-catalog")) {
				// Move form: "id" holds the item being moved, and "catalog" is the chosen radio
				// value, -1 for the root.
				String itemId = FormParser.getValue(values[0], values[1], "id");
				String catalogId = FormParser.getValue(values[0], values[1], "catalog");
				if (catalogId != null) {
					int itemID = FontUtil.toInt(itemId);
					int folderID = FontUtil.toInt(catalogId);

					item = findById(itemID);
					MenuItem duplicate = findDuplicate(item, folderID);
					// Another item with the same title and kind in the target is handled by action
					// 34. When the only match is the item itself, nothing moves and the code falls
					// through to the refresh below.
					if (duplicate != null && item != duplicate) {
						dispatchAction((byte) 34, new MenuItem[] { duplicate, item });
						display.refresh();
						return;
					} else {
						if (duplicate == null) {
							setParent(itemID, folderID);
							enterFolder((short) folderID);
							return;
						}
					}
				} else {
					// Submitting without a chosen folder behaves like cancel.
					onCommand(cancelCommand);
				}
			}
			// After an add or edit, mode 2 closes the screen. Other modes reopen the current
			// folder.
			if (mode != 2) {
				refreshFolder();
			} else {
				saveAndExit();
				display.refresh();
			}
		} else
		// 取消
		if (command == cancelCommand) {
			if (mode == 2) {
				saveAndExit();
				display.refresh();
			} else {
				refreshFolder();
			}

		} else
		// 退出
		if (command == exitCommand) {
			// The exit command opens the selected item in the same page.
			openSelected(false);
		} else if (command != null) {
			// Any other label is forwarded to the page's own command handling.
			MenuHost screen = getScreen();
			screen.handleCommand(command);
		}
	}

	/**
	 * dirty was set by saveBookmarks, so the display is told about changes only if a save happened
	 * during this visit.
	 */
	private final void saveAndExit() {
		dismiss();
		if (dirty) {
			display.notifyBookmarksChanged(true);
		}
	}

	/**
	 * 处理动作命令
	 * 
	 * @param action
	 *            动作命令
	 */
	public final void handleAction(byte action) {
		// Menu actions carry no parameters; only the duplicate prompts, actions 33 and 34, pass a
		// pair of items.
		dispatchAction(action, null);
	}

	public final void dispatchAction(byte command, Object params) {
		// Actions 12 and 34 record the selection themselves at the right moment, after picking a
		// neighbour or before moving.
		if (command != 12 && command != 34) {
			updateSelection(command);
		}
		ItemData doc = getView();

		switch (command) {
		case 1:
			// Action 1 behaves like pressing key 8, which opens the selected item.
			handleKey(8, new int[1]);
			break;

		case 2:
			if (doc.focusIndex >= 0) {
				// Moves the item to the front of the Vector, which makes it the first item in its
				// folder.
				moveToEdge(-1);
				refreshFolder();
			}
			break;

		case 3:
			if (doc.focusIndex >= 0) {
				moveToEdge(1);
				refreshFolder();
			}
			break;

		case 4:
			// As with every confirmed action here, the body runs only when requestConfirm returns
			// false. The loop runs backwards so that removals do not shift indexes still to be
			// visited, and it keeps system items and the placeholder.
			if (!getScreen().requestConfirm((byte) -120, command, null)) {
				for (int i = bookmarks.size() - 1; i > 0; i--) {
					if (!isSystem((MenuItem) bookmarks.elementAt(i))) {
						bookmarks.removeElementAt(i);
					}
				}
				saveBookmarks();
				enterFolder((short) -1);
			}
			break;

		case 5:
			// Leaves the screen, reporting changes, before navigating to the "u:bsc" address.
			saveAndExit();
			display.navigate("u:bsc");
			break;

		case 6:
			if (doc.focusIndex >= 0) {
				openSelected(true);
			}
			break;

		case 7:
			display.showPage((byte) 12);
			break;

		case 8: {
			MenuItem selectedItem = getSelectedItem();
			// Only items whose url UrlUtil does not mark as special are added to the link store.
			if (selectedItem != null && !UrlUtil.isSpecial(selectedItem.url)) {
				display.getLinkStore().add(selectedItem.title, selectedItem.url, null, 14);
			}
		}
			break;

		case 9: {
			MenuItem selectedItem = getSelectedItem();
			if (selectedItem != null && selectedItem.url != null) {
				display.showSource(selectedItem.url);
			}
		}
			break;

		case 11:
			if (doc.focusIndex >= 0) {
				try {

					MenuItem selectedItem = getSelectedItem();
					// The ".." row and system items cannot be edited.
					if (selectedItem == null || FontUtil.hasFlag(selectedItem.flags, 2)) {
						return;
					}

					ItemData view = newView();
					MenuItem realItem = findById(selectedItem.id);
					if (realItem == null || isSystem(realItem) || FontUtil.hasFlag(realItem.flags, 2)) {
						return;
					}

					// Bit 1 turns into the form type: flags 4 give 0 + 2 = 2 (edit bookmark), and
					// flags 5 give 1 + 2 = 3 (edit folder).
					int type = selectedItem.flags & 1;
					showEditForm(view, type + 2, selectedItem.title, selectedItem.url, selectedItem.id);
					showView(view);
					setCommand(submitCommand, cancelCommand);
					view.activate(true, -1);
				} catch (Exception e) {
				}
			}
			break;

		case 12:
		case 16:
			if (doc.focusIndex >= 0 && getSelectedItem() != null) {
				// Folders ask for confirmation under code 16 instead of 12, so they get their own
				// prompt.
				byte confirmCommand = FontUtil.hasFlag(getSelectedItem().flags, 1) ? (byte) 16 : command;
				if (!getScreen().requestConfirm((byte) -120, confirmCommand, null)) {
					MenuItem selectedItem = getSelectedItem();

					// Focus moves to the next item in the same folder, or the previous one when
					// none follows, before the selected item disappears.
					MenuItem next = findSibling(selectedItem, 1);
					if (next == null) {
						next = findSibling(selectedItem, -1);
					}

					if (next != null) {
						focusId = next.hashCode();
					}
					if (selectedItem != null && !FontUtil.hasFlag(selectedItem.flags, 2)) {
						// deleteItem also removes everything inside a folder.
						deleteItem(selectedItem.id);
						saveBookmarks();
					}
					updateSelection(12);
					refreshFolder();
				}
			}
			break;

		case 13:
			if (doc.focusIndex >= 0) {
				// Swaps the item with its nearest sibling earlier in the Vector.
				reorder(-1);
				refreshFolder();
			}
			break;

		case 14:
			if (doc.focusIndex >= 0) {
				reorder(1);
				refreshFolder();
			}
			break;

		case 15:
			if (doc.focusIndex >= 0) {
				try {
					MenuItem selectedItem = getSelectedItem();
					// System items and the ".." row cannot be moved.
					if (selectedItem == null || isSystem(selectedItem) || FontUtil.hasFlag(selectedItem.flags, 2)) {
						return;
					}
					ItemData view = newView();

					short id = selectedItem.id;

					openEditor();

					try {
						String form = "ext:bmk";
						String suffix = "-list-catalog";
						view.beginUpdate(true);
						view.setTitle(Messages.get(22));
						view.setUrl(form + suffix);
						view.options = 5;
						int size = bookmarks.size();

						byte[] folderIcon = FontUtil.toBytes("ext:li:26");
						String fieldName = "catalog";
						// The root option comes first and is preselected with value "-1".
						view.addRadio(0, fieldName, "-1", true);
						view.addImage(folderIcon, null, null, 13, 15, 3);
						view.addText(Messages.get(31).toCharArray());
						view.newLine();
						MenuItem movedItem = findById(id);
						for (int i = 1; i < size; i++) {
							MenuItem model = (MenuItem) bookmarks.elementAt(i);
							// 跳过自身、非目录项及自身的子目录
							if (model.id != id && (model.flags & 1) == 1
									&& ((movedItem.flags & 1) != 1 || !isDescendant(id, model.id))) {
								view.addRadio(0, fieldName, String.valueOf(model.id), false);
								view.addImage(folderIcon, null, null, 13, 15, 3);
								view.addText(model.title.toCharArray());
								view.newLine();
							}
						}

						// The hidden "id" field tells the submit handler which item to move.
						view.addField(0, "id", null, String.valueOf(id));

						view.endUpdate(true);
					} catch (Exception e) {
					}

					showView(view);
					setCommand(submitCommand, cancelCommand);
					view.activate(true, -1);

				} catch (Exception e) {
				}
			}
			break;

		case 21:
			openEditForm(0, null, null);
			break;

		case 22:
			openEditForm(1, null, null);
			break;

		case 31:
			display.showPage((byte) 11);
			break;

		case 32:
			display.showPage((byte) 12);
			break;

		case 33: {
			// The new item takes the existing item's place in the Vector, so its position is kept
			// and the old entry is gone.
			if (!getScreen().requestConfirm((byte) -120, command, params)) {
				MenuItem[] pair = (MenuItem[]) params;

				MenuItem duplicate = pair[0];
				MenuItem item = pair[1];

				bookmarks.setElementAt(item, bookmarks.indexOf(duplicate));
				saveBookmarks();
				if (mode != 2) {
					refreshFolder();
				} else {
					saveAndExit();
					display.refresh();
				}
			}
		}
			break;

		case 34: {
			if (!getScreen().requestConfirm((byte) -120, command, params)) {
				// focusState -1 makes the rebuilt folder restore focus.
				updateSelection(-1);
				MenuItem[] pair = (MenuItem[]) params;

				MenuItem duplicate = pair[0];
				MenuItem item = pair[1];

				// The duplicate is removed and the moved item takes its parent, so only one entry
				// with that title is left in the folder; setParent saves both changes.
				bookmarks.removeElement(duplicate);
				setParent(item.id, duplicate.parentId);
				if (mode != 2) {
					enterFolder(item.parentId);
				} else {
					saveAndExit();
					display.refresh();
				}
			}
			break;
		}
		case 35:
			// Favorites opens only while a row has focus.
			if (doc.focusIndex < 0) {
				break;
			}
			Favorites.getInstance().show();
			break;
		}

	}

	/**
	 * 添加条目
	 * 
	 * @param item
	 *            条目
	 */
	private void addItem(MenuItem item) {
		// New items go at the end of the Vector, which makes them last in their folder.
		bookmarks.addElement(item);
		saveBookmarks();
		MainApp.getInstance().showMessage(Messages.get(42));
	}

	/**
	 * 设置父目录
	 * 
	 * @param itemId
	 *            条目 ID
	 * @param parentId
	 *            父目录 ID
	 */
	private void setParent(int itemId, int parentId) {
		MenuItem item = findById(itemId);
		// The folder id is narrowed to a short, matching the stored format.
		item.parentId = (short) parentId;
		saveBookmarks();
	}

	/**
	 * 删除条目及其子项
	 * 
	 * @param id
	 *            ID
	 */
	private final void deleteItem(int id) {
		// Depth first: children are removed before their folder. System items and the ".." row are
		// left in place, along with anything under them.
		MenuItem item = findById(id);
		if (item == null || isSystem(item) || FontUtil.hasFlag(item.flags, 2)) {
			return;
		}
		MenuItem[] children = findChildren(id);
		if (children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				deleteItem(children[i].id);
			}
		}
		bookmarks.removeElement(item);
	}

	/**
	 * 判断条目是否为系统条目
	 * 
	 * @param item
	 *            条目
	 * @return 系统条目返回真，否则，返回假
	 */
	private final static boolean isSystem(MenuItem item) {
		if (item == null) {
			return false;
		}
		// Bit 8 marks a system item, which delete, move, edit, reorder and export all skip.
		return FontUtil.hasFlag(item.flags, 8);
	}

	/**
	 * 与同级相邻项交换位置
	 * 
	 * @param delta
	 *            步进
	 */
	private void reorder(int delta) {
		// Searches from index + delta for the nearest non-system item in the same folder and swaps
		// the two Vector slots. For example, with siblings at 3, 5 and 8, moving 8 up checks 7 and
		// 6, then swaps 8 with 5. The condition i > 0 keeps the placeholder out.
		MenuItem node = getSelectedItem();
		if (node == null) {
			return;
		}
		if (isSystem(node)) {
			return;
		}
		int index = bookmarks.indexOf(node);
		for (int i = index + delta, size = bookmarks.size(); i > 0 && i < size; i += delta) {
			MenuItem sibling = (MenuItem) bookmarks.elementAt(i);
			if (sibling.parentId == node.parentId && sibling != node && !isSystem(sibling)) {
				bookmarks.setElementAt(sibling, index);
				bookmarks.setElementAt(node, i);
				saveBookmarks();
				break;
			}
		}

	}

	/**
	 * 移动到列表首或尾
	 * 
	 * @param targetIndex
	 *            -1 移到首位，1 移到末位
	 */
	private void moveToEdge(int targetIndex) {
		// Inserting at 1, just after the placeholder, or at the end makes the item first or last
		// in its folder, because rows follow Vector order.
		MenuItem node = getSelectedItem();
		if (node == null) {
			return;
		}
		if (isSystem(node)) {
			return;
		}
		bookmarks.removeElement(node);
		if (targetIndex == -1) {
			bookmarks.insertElementAt(node, 1);
		} else if (targetIndex == 1) {
			bookmarks.insertElementAt(node, bookmarks.size());
		}
		saveBookmarks();
	}

	/**
	 * 处理按键
	 * 
	 * @param keyCode
	 *            按键码
	 * @param params
	 *            参数
	 */
	public final void handleKey(int keyCode, int[] params) {
		// An open menu takes the key first, in this order: the page menu, then the context menu,
		// then the screen's popup.
		Menu menu = getMenu();
		if (menu != null && menu.state == 1) {
			menu.handleKey(keyCode);
			return;
		} else if (optionsMenu != null && optionsMenu.state == 1) {
			optionsMenu.handleKey(keyCode);
			return;
		} else {
			if (getScreen().popupMenu != null && getScreen().popupMenu.state == 1) {
				getScreen().popupMenu.handleKey(keyCode);
				return;
			}
		}

		boolean delegate = false;
		switch (keyCode) {
		// Backspace deletes the focused row only in mode 4. In other modes it is marked as handled
		// without any action, so it is not passed on.
		case -8:
			// 退格删除当前书签项
			boolean handled = false;

			if (!isBookmarkMode()) {
				handled = true;
			} else {
				byte[] token = ItemData.getToken(itemData.focusTable, itemData.focusIndex);
				if (token != null && token[0] == 59) {
					dispatchAction((byte) 12, null);
					handled = true;
				}
			}
			delegate = !handled;
			getScreen().repaint();

			break;
		// Right soft key. Cancelling a form sets focusState -1 so the list restores focus.
		case -7: {
			SoftLabel cmd = getScreen().rightLabel();

			if (cmd == cancelCommand) {
				updateSelection(-1);
			}
			onCommand(cmd);
			break;
		}
		case -6: {
			SoftLabel cmd = getScreen().leftLabel();
			if (cmd == submitCommand) {
				updateSelection(-1);
			}
			onCommand(cmd);
			break;
		}
		// Key 8 and '5' open the selected row. When nothing opens, the key goes to the page.
		case 8:
		case '5':
			delegate = !openSelected(false);
			break;
		case '0':
			// 未选中时，光标移到可选择的位置
			MenuHost screen = getScreen();
			if (isBookmarkMode() && !screen.hasSelection()) {
				screen.selectFirst();
			}
			break;
		case '1':
			openContextMenu();
			break;
		default:
			delegate = true;
		}

		if (delegate) {
			getScreen().onKey(keyCode, params);
		}

	}

	/**
	 * 打开所选项
	 * 
	 * @param newWindow
	 *            是否在新页面中打开
	 * @return 打开所选项成功，返回真，否则，返回假
	 */
	private boolean openSelected(boolean newWindow) {
		// Returns false only when the focus is not on a selectable bookmark row. It returns true
		// even if no address ends up loading.
		short id;
		ItemData doc = getView();
		if (!doc.isSelectable(doc.focusTable, doc.focusIndex)) {
			return false;
		}
		MenuItem item = getSelectedItem();
		if (item == null) {
			return false;
		}

		// Folders, and the ".." row whose id renderList set to the parent, are entered in place.
		if ((item.flags & 1) == 1) {
			if (FontUtil.hasFlag(item.flags, 2)) { // 返回上级的 ".." 项
				updateSelection(-1);
			} else {
				updateSelection(1);
			}
			id = item.id;
			enterFolder(id);
		} else if ((item.flags & 1) == 0) {
			updateSelection(53);

			id = item.id;

			MenuItem realItem = findById(id);

			// direct is 1 when bit 16 is set, and it is passed to openUrl.
			int direct = FontUtil.hasFlag(realItem.flags, 16) ? 1 : 0;
			// Mode 4 opens through the display, either in a new screen or the current page. Other
			// modes load the address only when it is non-empty and links are enabled, and then
			// close the screen.
			if (mode == 4) {
				if (newWindow) {
					MenuHost screen = display.createScreen((byte) 1);
					display.openUrl(realItem.url, direct, 5, screen);
				} else {
					display.openUrl(realItem.url, direct, 5, display.currentPage);
				}
			} else if (realItem.url != null && realItem.url.length() > 0 && RecordSettings.linksEnabled) {
				display.loadUrl(realItem.url, 1);
			}
			dismiss();
			display.refresh();
		}
		return true;
	}

	/**
	 * 保存收藏
	 */
	private void saveBookmarks() {
		// The whole Vector is written on every change, and dirty makes saveAndExit notify the
		// display.
		dirty = true;
		writeBookmarks(bookmarks, nextId);
	}

	/**
	 * 存储书签数据，首次失败时释放存储空间后重试一次
	 * 
	 * @param bookmarks
	 *            书签数据
	 * @param nextId
	 *            下一个书签 ID
	 */
	public static void writeBookmarks(Vector bookmarks, int nextId) {
		// On failure, frees 122880 bytes of storage and tries exactly once more. The result of the
		// second attempt is not checked.
		if (!writeRecords(bookmarks, nextId)) {
			WebClient.browser.freeStorage(122880);
			writeRecords(bookmarks, nextId);
		}
	}

	/**
	 * 写入书签记录
	 * 
	 * @param bookmarks
	 *            书签数据
	 * @param nextId
	 *            下一个书签 ID
	 * @return 写入书签记录成功，返回真，否则，返回假
	 */
	private static boolean writeRecords(Vector bookmarks, int nextId) {
		// Format: an int count that excludes the placeholder, a short nextId, then for each item a
		// short id, a short parentId, a byte of flags, then the title and url as UTF. Any
		// exception, such as writeUTF on a null title, makes the method return false.
		boolean result = false;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		int size = bookmarks.size();
		try {
			dos.writeInt(size - 1);
			// writeShort keeps only the low 16 bits of the int.
			dos.writeShort(nextId);
			for (int i = 1; i < size; i++) {
				MenuItem menu = (MenuItem) bookmarks.elementAt(i);
				dos.writeShort(menu.id);
				dos.writeShort(menu.parentId);
				dos.writeByte(menu.flags);
				dos.writeUTF(menu.title);
				dos.writeUTF(menu.url);
			}
			RecordSettings.saveStoreB(baos.toByteArray());
			result = true;
		} catch (Exception ignore) {
		} finally {
			try {
				dos.close();
				baos.close();
			} catch (Exception ignore) {
			}
		}
		return result;
	}

	/**
	 * 加载收藏
	 */
	public static void loadBookmarks() {
		// Replaces the shared Vector's contents and nextId with what is stored.
		loadNextId();
	}

	/**
	 * 读取收藏并加载下一个书签 ID
	 */
	private static void loadNextId() {
		// nextId becomes 0 when nothing is stored, so the next new item gets id 1.
		nextId = readBookmarks(bookmarks);
	}

	/**
	 * 读取收藏，向 Vector 中添加数据
	 * 
	 * @param bookmarks
	 *            收藏
	 * @return 下一个书签 ID
	 */
	private static short readBookmarks(Vector bookmarks) {
		// With no stored data, the Vector is left as it is and 0 is returned.
		byte[] data = RecordSettings.loadStoreB();
		if (data == null) {
			return 0;
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(data);
		DataInputStream dis = new DataInputStream(bais);
		short storedNextId = 0;
		try {
			int size = dis.readInt();

			storedNextId = dis.readShort();

			// The Vector is cleared only after the header has been read. A read that fails midway
			// keeps the items decoded so far.
			bookmarks.removeAllElements();
			// 第 0 项为返回上级的占位项
			MenuItem placeholder = new MenuItem();
			// This title is the label that the ".." row displays.
			placeholder.title = " .. ";
			bookmarks.addElement(placeholder);

			for (int i = 0; i < size; i++) {
				MenuItem node = new MenuItem();
				node.id = dis.readShort();
				node.parentId = dis.readShort();
				node.flags = dis.readByte();
				node.title = dis.readUTF();
				node.url = dis.readUTF();
				bookmarks.addElement(node);
			}
		} catch (Exception ignore) {
		} finally {
			try {
				dis.close();
				bais.close();
			} catch (Exception e) {
			}
		}
		return storedNextId;
	}

	/**
	 * 构建菜单
	 */
	private void buildMenu() {
		// Byte codes are dispatchAction actions. Entries with code 0 only hold the entries added
		// under them: the add submenu and the entry with code 9.
		menu = new Menu(10, -120, display, (byte) 0);
		menu.addItem(Messages.get(13), (byte) 11, null);
		menu.addItem(Messages.get(18), (byte) 12, null);
		menu.addItem(Messages.get(14), (byte) 13, null);
		menu.addItem(Messages.get(15), (byte) 14, null);
		MenuItem addCommand = menu.addItem(Messages.get(12), (byte) 0, null);
		menu.addItem(Messages.get(10), (byte) 21, addCommand);
		menu.addItem(Messages.get(11), (byte) 22, addCommand);
		menu.addItem(Messages.get(37), (byte) 2, addCommand);
		menu.addItem(Messages.get(38), (byte) 3, addCommand);
		menu.addItem(Messages.get(16), (byte) 15, addCommand);
		menu.addItem(Messages.get(19), (byte) 4, addCommand);
		addCommand = menu.addItem(Messages.get(39), (byte) 0, null);
		menu.addItem(Messages.get(352), (byte) 9, addCommand);
		menu.addItem(Messages.get(8), (byte) 7, null);
	}

	/**
	 * 解压导入的收藏数据并暂存，供 finishImport 解析
	 * 
	 * @param data
	 *            压缩数据
	 */
	public static void decodeInto(String data) {
		// May be called once for each chunk. Every chunk is decoded from characters, inflated and
		// appended to pendingData. Any failure sets importFailed, so finishImport discards
		// everything.
		if (FontUtil.isEmpty(data)) {
			return;
		}

		InflateStream dis = null;
		try {
			byte[] compressedData = FontUtil.decodeChars(data.toCharArray());

			dis = new InflateStream(new ByteArrayInputStream(compressedData));
			dis.limit = Integer.MAX_VALUE;

			if (pendingData == null) {
				pendingData = new StringBuffer(256);
			}
			byte[] buf = FontUtil.readFully(dis, -1, 512);
			FontUtil.appendChars(buf, 0, buf.length, pendingData);

		} catch (Exception e) {
			importFailed = true;
		}
	}

	/**
	 * 解析收藏网址
	 * 
	 * @param data
	 *            字符串
	 * @param bookmarks
	 *            容器
	 * @param nextId
	 *            下一个 ID
	 * @return 解析后的最大 ID
	 */
	private static short parseBookmarks(String data, Vector bookmarks, short nextId) {
		// Records are separated by '`' and fields by '|', in the order id|parent|name|url|direct.
		// Missing trailing fields stay null because the index error is caught. For example,
		// "12|3|Docs|u|1" gives id 12 in folder 3 with flags 0x14.
		String[] records = FontUtil.split(data, "`");
		String[] fields = null;
		bookmarks.addElement(new MenuItem()); // 起始要留空
		for (int i = 0; i < records.length; i++) {
			fields = FontUtil.split(records[i], "|");
			String id = null;
			String parent = null;
			String name = null;
			String url = null;
			String wap = null;
			try {
				id = fields[0];
				parent = fields[1];
				name = fields[2];
				url = fields[3];
				wap = fields[4];
			} catch (Exception ignore) {
			}
			try {
				// Records with an empty or non-numeric id are skipped, and that includes the
				// header line written by exportBookmarks.
				if (FontUtil.isEmpty(id)) {
					continue;
				}
				short itemId = Short.parseShort(id);
				short parentId;
				if (FontUtil.isEmpty(parent)) {
					parentId = -1;
				} else {
					parentId = Short.parseShort(parent);
				}
				// nextId ends up as the largest id or parent seen, not one past it. onCommand
				// raises it before each use.
				if (itemId > nextId || parentId > nextId) {
					nextId = (short) Math.max(itemId, parentId);
				}
				MenuItem item = new MenuItem();
				item.id = itemId;
				item.parentId = parentId;
				item.title = FontUtil.sanitize(name);
				// An empty url makes the record a folder (flags 5); otherwise it is a bookmark
				// (flags 4).
				if (FontUtil.isNotEmpty(url)) {
					item.url = FontUtil.sanitize(url);
					item.flags = 4;
				} else {
					item.url = "";
					item.flags = 5;
				}
				if ("1".equals(wap)) {
					item.flags |= 0x10;
				}

				bookmarks.addElement(item);
			} catch (Exception ignore) {

			}
		}
		return nextId;
	}

	/**
	 * 加载默认收藏网址
	 * 
	 * @param bookmarks
	 *            收藏网址
	 * @param nextId
	 *            ID
	 */
	public final static short loadDefaults(Vector bookmarks, short nextId) {
		// Returns 1 without adding anything when either list is missing. Otherwise it adds the
		// placeholder and one bookmark (flags 0) per name, with consecutive ids from nextId, and
		// returns the first unused id.
		String[] names = WebClient.siteNames;
		String[] urls = WebClient.siteUrls;
		if (names == null || urls == null) {
			return 1;
		}
		bookmarks.addElement(new MenuItem()); // 起始要留空
		for (int i = 0; i < names.length; ++i) {
			MenuItem item = new MenuItem();
			item.title = FontUtil.sanitize(names[i]);
			item.url = FontUtil.sanitize(urls[i]);
			item.flags = 0;
			item.id = nextId++;
			bookmarks.addElement(item);
		}
		return nextId;
	}

	/**
	 * 完成导入暂存的收藏网址
	 * 
	 * @return 导入收藏网址成功，返回真，否则，返回假
	 */
	public static boolean finishImport() {
		// Imports only when every chunk decoded and some text arrived. The new list is saved
		// before it replaces the shared Vector, and the old Vector is emptied first.
		boolean result = false;
		try {

			if (!importFailed && pendingData != null && pendingData.length() > 0) {
				result = true;
				Vector imported = new Vector();
				nextId = parseBookmarks(pendingData.toString(), imported, (short) 1);

				writeBookmarks(imported, nextId);
				bookmarks.removeAllElements();
				bookmarks = imported;
			}
			// The buffer is cleared even when it was empty or a chunk failed, so a later import
			// starts from nothing.
			pendingData = null;
			importFailed = false;
		} catch (Throwable e) {
			result = false;
		}
		return result;
	}

	/**
	 * 导出收藏网址
	 * 
	 * @return 收藏网址数据(分块)
	 */
	public final static String[] exportBookmarks() {
		// Reads from the record store, not from the in-memory Vector. The first record is a
		// header, and system items are left out.
		Vector bookmarks = new Vector();
		readBookmarks(bookmarks);
		StringBuffer buffer = new StringBuffer();

		buffer.append("id|父id|名称|url|直连标示`");
		int size = bookmarks.size();

		// 数据分块存储
		Vector chunks = new Vector(8);
		MenuItem node;
		for (int i = 1; i < size; i++) {
			node = (MenuItem) bookmarks.elementAt(i);
			if (isSystem(node)) {
				continue;
			}
			buffer.append(node.id);
			buffer.append("|");
			// A root item writes an empty parent field, for example "5||Name|u|".
			buffer.append((node.parentId == -1) ? "|" : node.parentId + "|");
			// '|' in a title becomes a full-width bar so that the field split still works.
			buffer.append(node.title.replace('|', '｜'));
			buffer.append("|");

			int pos = 0;
			int idx;
			if (FontUtil.isNotEmpty(node.url) && (idx = node.url.indexOf('|')) != -1) {
				String url = node.url;
				// Each '|' in a url becomes "%7C". For example, "a|b" becomes "a%7Cb".
				for (; idx != -1; idx = url.indexOf('|', pos)) {
					buffer.append(url.substring(pos, idx)).append("%7C");
					pos = idx + 1;
				}
				buffer.append(url.substring(pos));
			} else {
				buffer.append(node.url);
			}

			buffer.append("|");
			// 直连标识
			if (FontUtil.hasFlag(node.flags, 16)) {
				buffer.append("1");
			}
			buffer.append("`");

			// A chunk is closed after the record that pushes it past 10240 characters, so a chunk
			// can exceed that length by one record.
			if (buffer.length() > 10240) {
				// 存储块满
				chunks.addElement(buffer.toString());
				buffer.setLength(0);
				buffer = new StringBuffer();
			}

		}

		if (buffer.length() > 0) {
			chunks.addElement(buffer.toString());
		}

		String[] result = new String[chunks.size()];
		chunks.copyInto(result);
		chunks.removeAllElements();
		return result;
	}

	/**
	 * 获取收藏网址地址列表
	 * 
	 * @return 收藏网址地址列表
	 */
	public static Vector getTitles() {
		// Collects the url field, not titles, of every stored element, including the placeholder
		// at index 0. Returns null when nothing is stored.
		Vector bookmarks = new Vector();
		readBookmarks(bookmarks);
		if (bookmarks.size() <= 0) {
			return null;
		}
		Vector titles = new Vector();
		for (int i = 0; i < bookmarks.size(); i++) {
			titles.addElement(((MenuItem) bookmarks.elementAt(i)).url);
		}
		return titles;
	}

	/**
	 * 为当前选中项弹出上下文菜单
	 */
	public final void openContextMenu() {
		// Context menu only in mode 4, and only while a bookmark row has focus.
		if (!isBookmarkMode()) {
			return;
		}
		MenuHost screen = getScreen();
		ItemData doc = getView();
		if (!isItemFocused()) {
			return;
		}
		screen.showContextMenu(doc, -1, -1, optionsMenu);
		screen.repaint();
	}

	/**
	 * 查找重复的项
	 * 
	 * @param item
	 *            项
	 * @param id
	 *            目录 ID
	 * @return 重复的项，如果不存在，返回 null
	 */
	private static MenuItem findDuplicate(MenuItem item, int id) {
		// Returns the first direct child of folder id with the same title and the same
		// folder-or-bookmark kind, ignoring the ".." row.
		if (item == null || item.title == null) {
			return null;
		}
		boolean itemFlag = FontUtil.hasFlag(item.flags, 1);
		MenuItem[] children;
		if ((children = findChildren(id)) != null && children.length > 0) {
			for (int i = 0; i < children.length; i++) {
				if (item.title.equals(children[i].title)
						&& !FontUtil.hasFlag(children[i].flags, 2)) {
					if (itemFlag == FontUtil.hasFlag(children[i].flags, 1)) {
						return children[i];
					}
				}
			}

		}
		return null;
	}

	/**
	 * 查找同级项
	 * 
	 * @param item
	 *            项
	 * @param offset
	 *            偏离值
	 * @return 同级项，如果不存在，返回 null
	 */
	public static MenuItem findSibling(MenuItem item, int offset) {
		// Returns the nearest item in the same folder, walking the Vector by offset and never
		// reaching index 0. An item that is not in the Vector starts from index -1, so the search
		// returns null.
		int index = bookmarks.indexOf(item);
		int size = bookmarks.size();
		for (int i = index + offset; i > 0 && i < size; i = i + offset) {
			MenuItem sibling = (MenuItem) bookmarks.elementAt(i);
			if (sibling.parentId == item.parentId) {
				return sibling;
			}
		}
		return null;
	}

	/**
	 * 判断焦点是否在书签列表项上
	 * 
	 * @return 焦点在列表项上返回真，否则，返回假
	 */
	public final boolean isItemFocused() {
		// Uses the same type-59 test as getSelectedItem, without resolving the item.
		ItemData doc = getView();
		byte[] token = ItemData.getToken(doc.focusTable, doc.focusIndex);
		if (token == null || token[0] != 59) {
			return false;
		} else {
			return true;
		}
	}
}
