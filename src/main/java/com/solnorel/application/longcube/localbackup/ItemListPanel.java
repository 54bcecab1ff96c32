/*
 * Keeps a single-column Swing list of selectable buttons and tracks which one is chosen. Adding or
 * removing an item updates the items list and the panel's children together, then lays the panel
 * out again. Selecting an item unmarks the previous choice before marking the new one. A resize
 * listener is registered on the panel at setup.
 */
package com.solnorel.application.longcube.localbackup;

import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.SystemColor;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import com.solnorel.ui.SelectableButton;

/**
 * 
 * 选项列表面板
 */
public class ItemListPanel extends JPanel {
	/**
	 * 
	 * 列表布局
	 */
	GridLayout listLayout = new GridLayout();
	/**
	 * 
	 * 列表项
	 */
	ArrayList items = new ArrayList();
	/**
	 * The chosen item and its position in items; -1 means nothing is chosen.
	 */
	SelectableButton selectedItem = null;
	int selectedIndex = -1;
	int itemHeight = 60;
	int gap = 0;

	/**
	 * 列表项尺寸
	 */
	Dimension itemSize = new Dimension(1, itemHeight);
	Border itemBorder = BorderFactory.createLineBorder(SystemColor.textHighlight, 1);

	/**
	 * 选项列表面板
	 */
	public ItemListPanel() {
		try {
			initUi();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 
	 * @throws Exception
	 */
	void initUi() throws Exception {
		//表格式布局，1列
		this.setLayout(listLayout);
		listLayout.setColumns(1);
		// Zero rows lets GridLayout grow one row per added item while keeping one column, so three
		// items give three rows.
		listLayout.setRows(0);
		listLayout.setVgap(gap);
		this.addComponentListener(new ResizeListener(this));
	}

	/**
	 * 添加项目
	 * 
	 * @param in_item
	 *            列表项
	 */
	public void addItem(SelectableButton in_item) {
		// Adding a button already in the list does nothing, so each button appears once.
		if (!items.contains(in_item)) {
			items.add(in_item);
			in_item.setPreferredSize(itemSize);
			add(in_item);
			relayout();
		}
	}

	/**
	 * 移除项目
	 * 
	 * @param in_item
	 *            列表项
	 */
	public void removeItem(SelectableButton in_item) {
		if (items.contains(in_item)) {
			items.remove(in_item);
			remove(in_item);
			relayout();
		}
	}

	/**
	 * 添加被选中项目，并且更新当前选中项目状态
	 * 
	 * @param in_item
	 *            列表项
	 */
	public void setSelectedItem(SelectableButton in_item) {
		// A button not in the list is ignored, and the current choice stays as it was.
		if (items.contains(in_item)) {
			if (selectedItem != null) {
				selectedItem.setChosen(false);
				selectedItem.updateUI();
			}
			selectedItem = in_item;
			if (selectedItem != null) {
				selectedIndex = items.indexOf(selectedItem);
				selectedItem.setChosen(true);
				selectedItem.updateUI();
				relayout();
			}
			else {
				selectedIndex = -1;
			}
		}
	}

	/**
	 * 
	 * invalidate()重新设置所有相关参数，来进行下一步创建（add()，resize()，pack()等）
	 * Validate()是使用前面需要添加或修改的参数重新显示组件的部分。
	 */
	private void relayout() {
		// invalidate marks the layout as stale, and validate then lays the children out again, so
		// additions, removals and size changes show on screen.
		invalidate();
		validate();
	}

	void onResized(ComponentEvent e) {
		this.relayout();
	}
}
