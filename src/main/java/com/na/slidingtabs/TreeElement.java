/*
 * Represents one node in a tree of FileDropBox entries. It holds the file, a parent link, a child
 * list, a depth level, and display flags for expanded, loading and parent/child state. Nodes are
 * linked either by addChild on the parent or by the full constructor, which appends the new node
 * to its parent's child list. Two nodes are equal, and hash alike, when their files share a path,
 * and compareTo orders folders before files and then by name.
 */
package com.na.slidingtabs;

import com.na.dropbox.FileDropBox;

import java.util.ArrayList;

public class TreeElement implements TreeElementInterface {

	private String id;
	private FileDropBox mFile;
	private boolean hasParent;
	private boolean hasChild;
	private boolean hasLoading;

	private int level;
	private boolean expanded;
	
	/**
	 * Allows duplicates: adding the same node twice lists it twice.
	 */
	private ArrayList<TreeElementInterface> childList = new ArrayList<TreeElementInterface>();
	private TreeElementInterface parent;
	
	/**
	 * Creates a detached node at level -1 with no parent; addChild later sets its parent and
	 * level.
	 */
	public TreeElement(String id, FileDropBox file) {
		
		this.id = id;
		this.mFile = file;
		
		this.level = -1;
		this.hasParent = true;
		this.hasChild = false;
		this.parent = null;
		
	}
	
	/**
	 * Appends itself to the given parent's child list but, unlike addChild, leaves the parent's
	 * hasParent and hasChild flags unchanged.
	 */
	public TreeElement(String id, FileDropBox file, boolean hasParent,
			boolean hasChild, TreeElement parent, int level, boolean expanded) {
		
		this.id = id;
		this.mFile = file;
		
		this.hasParent = hasParent;
		this.hasChild = hasChild;
		
		this.parent = parent;
		if (this.parent != null)
			this.getParent().getChildList().add(this);
		
		this.level = level;		
		this.expanded = expanded;
		
	}

	
	/**
	 * Marks this node as having children and no parent, then puts the child one level below it: a
	 * parent at level 0 gives the child level 1. Only the direct child's level is set; nodes
	 * already under that child keep theirs.
	 */
	public void addChild(TreeElementInterface tei) {
		
		this.getChildList().add(tei);
		
		this.setHasParent(false);
		this.setHasChild(true);
		
		tei.setParent(this);
		tei.setLevel(this.getLevel() + 1);
		
	}	

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isHasParent() {
		return hasParent;
	}

	public void setHasParent(boolean hasParent) {
		this.hasParent = hasParent;
	}

	public boolean isHasChild() {
		return hasChild;
	}

	public void setHasChild(boolean hasChild) {
		this.hasChild = hasChild;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public boolean isExpanded() {
		return expanded;
	}

	public void setExpanded(boolean expanded) {
		this.expanded = expanded;
	}
	
		
	public ArrayList<TreeElementInterface> getChildList() {
		return childList;
	}
	
	public TreeElementInterface getParent() {
		return parent;
	}

	public void setParent(TreeElementInterface parent) {
		this.parent = parent;
	}
	
	public FileDropBox getFileDropBox() {
		return mFile;
	}

	public void setFileDropBox(FileDropBox mFile) {
		this.mFile = mFile;
	}

	@Override
    public boolean equals(Object other) {   
        // Elements are equal when their files share a path. Anything but a TreeElement is not equal.
        if (!(other instanceof TreeElement))
            return false;
        FileDropBox otherFile = ((TreeElement)other).getFileDropBox();
        // When either node has no file, the comparison falls back to identity.
        if (otherFile != null && this.mFile != null)
            return this.mFile.getmFilePath().equals(otherFile.getmFilePath());
        else
            return super.equals(other);
    }

	@Override
    public int hashCode() {
        // Consistent with equals: the file's path, or identity without a file.
        return mFile != null ? mFile.getmFilePath().hashCode() : super.hashCode();
    }

	public boolean isHasLoading() {
		return hasLoading;
	}

	public void setHasLoading(boolean hasLoading) {
		this.hasLoading = hasLoading;
	}

	// folders sort before files, then by name
	public int compareTo(TreeElementInterface tei) {
		
		// Both nodes need a file. Example: folder "b" sorts before file "a". Names compare by
		// String.compareTo, which is case-sensitive, so "Zed" sorts before "abc".
		if (this.mFile.isFolder() && !tei.getFileDropBox().isFolder())
			return -1;
		else if (!this.mFile.isFolder() && tei.getFileDropBox().isFolder())
			return 1;
		else
			return mFile.getmFileName().compareTo(tei.getFileDropBox().getmFileName());

	}
	


}
