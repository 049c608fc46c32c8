/*
 * Declares the tree node contract that TreeElement implements: parent and child links, level,
 * display flags and the file. Nodes are Serializable and Comparable, so sibling lists can be
 * sorted.
 */
package com.na.slidingtabs;

import com.na.dropbox.FileDropBox;

import java.io.Serializable;
import java.util.ArrayList;

public interface TreeElementInterface extends Serializable, Comparable<TreeElementInterface> {

	/**
	 * In TreeElement, this also sets the child's parent and gives it this node's level plus one.
	 */
	public void addChild(TreeElementInterface tei);
	
	
	public String getId();
	public void setId(String id);

	public boolean isHasParent();
	public void setHasParent(boolean hasParent);

	public boolean isHasChild();
	public void setHasChild(boolean hasChild);

	public int getLevel();
	public void setLevel(int level);

	public boolean isExpanded();
	public void setExpanded(boolean expanded);
			
	public ArrayList<TreeElementInterface> getChildList();
	
	public TreeElementInterface getParent();
	public void setParent(TreeElementInterface parent);
	
	public FileDropBox getFileDropBox();
	public void setFileDropBox(FileDropBox mFile);

	public boolean isHasLoading();
	public void setHasLoading(boolean hasLoading);
	

}
