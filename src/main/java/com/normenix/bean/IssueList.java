/*
 * Holds a list of issues both as one flat array and as per-project groups, and keeps the two in
 * step. setIssues with groups flattens them, and setIssues with a flat array splits it into runs
 * of the same project. sort reorders inside each group, then rebuilds the flat array, so the
 * groups keep their order. start and end hold a paging window, and loadTime lets callers treat the
 * list as stale after a minute.
 */
package com.normenix.bean;

import java.io.Serializable;

public class IssueList implements Serializable
{
	private int size;
	private int start, end;
	private String sortColumn, sortColumn2;
	private boolean desc, desc2;
	private Issue[] issues;
	private Issue[][] groupedIssues;
	private long loadTime;

	public IssueList(Issue[][] issues)
	{
		setIssues(issues);
	}

	public IssueList(Issue[] issues)
	{
		setIssues(issues);
	}

	public IssueList(Issue[][] issues, String sortColumn, String sortColumn2,
			boolean desc, boolean desc2)
	{
		setIssues(issues);
		this.sortColumn = sortColumn;
		this.sortColumn2 = sortColumn2;
		this.desc = desc;
		this.desc2 = desc2;
	}

	public String getSortColumn()
	{
		return sortColumn;
	}

	public String getSortColumn2()
	{
		return sortColumn2;
	}

	public boolean isDesc()
	{
		return desc;
	}

	public boolean isDesc2()
	{
		return desc2;
	}

	public int getStart()
	{
		return start;
	}

	/**
	 * Returns start when index lies strictly between start and end, otherwise index itself. With
	 * start 10 and end 20, 15 gives 10, while 10 and 25 are returned unchanged.
	 */
	public int getStart(int index)
	{
		if (index > start
				&& index < end)
			return this.start;
		return index;
	}

	public int getEnd()
	{
		return end;
	}

	public void setStart(int start)
	{
		this.start = start;
	}

	public void setEnd(int end)
	{
		this.end = end;
	}

	public int size()
	{
		return size;
	}

	public Issue get(int index)
	{
		return issues[index];
	}

	public Issue[] getIssues()
	{
		return issues;
	}

	/**
	 * An index outside 0..size-1 gives 0 instead of throwing.
	 */
	public int getId(int index)
	{
		int id = 0;
		if (index > -1 && index < size)
		{
			id = issues[index].getId();
		}
		return id;
	}

	public String getProjectId(int index)
	{
		if (index > -1 && index < size)
		{
			return issues[index].getProjectId();
		}
		return null;
	}

	public boolean isExpired()
	{
		// Stale once more than 60000 ms have passed since the last refresh.
		return System.currentTimeMillis() - loadTime > 60000;
	}

	public void refresh()
	{
		loadTime = System.currentTimeMillis();
	}

	public void setIssues(Issue[][] issues)
	{
		this.groupedIssues = issues;
		if (issues != null)
		{
			size = 0;
			// Size is the sum of the group lengths; the flat array is then filled group by group.
			for (int i = 0; i < issues.length; i++)
			{
				size += issues[i].length;
			}

			this.issues = new Issue[size];
			flattenIssues();
			refresh();
		}
		else
		{
			size = 0;
			this.issues = null;
		}
	}

	public void setIssues(Issue[] issues)
	{
		this.issues = issues;
		if (issues != null)
		{
			size = issues.length;
			groupByProject();
			refresh();
		}
		else
		{
			size = 0;
			this.groupedIssues = null;
		}
	}

	private void flattenIssues()
	{
		if (size > 0)
		{
			int index = 0;
			for (int i = 0; i < groupedIssues.length; i++)
			{
				Issue[] group = groupedIssues[i];
				// Null groups are skipped.
				if (group != null)
					for (int k = 0; k < group.length; k++)
						issues[index++] = group[k];
			}
		}
	}

	private void groupByProject()
	{
		if (size <= 0)
			return;
		// Groups adjacent runs only. Projects A, A, B, A give counts [2, 1, 1] and three groups,
		// so a project that is not contiguous is split. countArray has one slot per issue because
		// there can be no more groups than issues.
		int index = -1;
		String lastProjectId = null;
		int[] countArray = new int[size];
		for (int i = 0; i < issues.length; i++)
		{
			String projectId = issues[i].getProjectId();
			if (!projectId.equals(lastProjectId))
			{
				index++;
				lastProjectId = projectId;
			}
			countArray[index]++;
		}
		index++;
		groupedIssues = new Issue[index][];

		int k = 0;
		for (int i = 0; i < groupedIssues.length; i++)
		{
			groupedIssues[i] = new Issue[countArray[i]];
			for (int j = 0; j < groupedIssues[i].length; j++)
			{
				groupedIssues[i][j] = issues[k];
				k++;
			}
		}
	}

	public void sort(String sortColumn)
	{
		if (groupedIssues == null)
			return;
		// Choosing the current column again flips the direction. A new column becomes the primary
		// one, the old primary with its direction moves to secondary, and the old secondary is
		// dropped.
		if (this.sortColumn != null && this.sortColumn.equals(sortColumn))
		{
			desc = !desc;
			for (int i = 0; i < groupedIssues.length; i++)
			{
				Sorter.sort(groupedIssues[i], this.sortColumn, desc);
			}
		}
		else
		{
			sortColumn2 = this.sortColumn;
			desc2 = desc;
			this.sortColumn = sortColumn;
			for (int i = 0; i < groupedIssues.length; i++)
			{
				Sorter.sort(groupedIssues[i], this.sortColumn, desc);
			}
		}
		flattenIssues();
	}

	private void reverseGroups()
	{
		if (groupedIssues != null)
		{
			for (int i = 0; i < groupedIssues.length; i++)
			{
				Sorter.reverse(groupedIssues[i]);
			}
			this.desc = !desc;
		}
	}
}
