/*
 * Row sorter whose two constructors pass straight to TableRowSorter, with or without a table model
 * to sort.
 */
package com.solnorel.ui.fileexplorer;

import java.util.Comparator;

import javax.swing.RowSorter;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

public class ColumnSorter extends TableRowSorter
{
  private RowSorter.SortKey[] sortKeys;
  private Comparator[] comparators;

  public ColumnSorter()
  {
    super();
  }

  public ColumnSorter(TableModel tableModel)
  {
    super(tableModel);
  }

}
