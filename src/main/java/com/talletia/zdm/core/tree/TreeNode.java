/*
 * A node of a generic tree that holds a value, a parent link, a lazily created child list and a
 * full path string. setPath composes the path when it is called: if a parent is already set, the
 * given name is appended to the parent's path, otherwise it is stored as given. Calling setPath
 * before addChild therefore keeps an absolute path, and calling it after joins a name.
 */
package com.talletia.zdm.core.tree;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TreeNode<T>
{

    private T value;
    private List<TreeNode<T>> children;
    private TreeNode<T> parent;
    private String path;

    public TreeNode()
    {
        path = null;
    }

    public TreeNode(T data)
    {
        this();
        setParent(null);
        setValue(data);
    }

    public String getPath()
    {
        return path;
    }

    public void setParent(TreeNode<T> treeNode)
    {
        parent = treeNode;
    }

    public void setValue(T value)
    {
        this.value = value;
    }

    public void setPath(String s)
    {
        if (parent != null)
        {
            String s1 = parent.getPath();
            // A single '/' is inserted only when needed; for example, "./A" and "B" give "./A/B",
            // while "./" and "B" give "./B".
            s = s1 + (s1.endsWith("/") ? "" : "/") + s;
        }
        path = s;
    }

    /**
     * When no child has been added, a new empty list is returned; adding to that list attaches
     * nothing, so use addChild.
     */
    public List<TreeNode<T>> getChildren()
    {
        if (children == null)
        {
            return new ArrayList<TreeNode<T>>();
        }
        else
        {
            return children;
        }
    }

    public void addChild(TreeNode<T> child)
    {
        if (children == null)
        {
            children = new ArrayList<TreeNode<T>>();
        }
        children.add(child);
        // Sets the back link, which getParent, later setPath calls and findAcl rely on.
        child.setParent(this);
    }

    /**
     * Removes every child whose stored path equals s exactly.
     */
    public void removeChildByPath(String s)
    {
        for (Iterator<TreeNode<T>> iterator = children.iterator(); iterator.hasNext();)
        {
            TreeNode<T> treeNode = iterator.next();
            if (treeNode.getPath().equals(s))
            {
                iterator.remove();
            }
        }

    }

    public TreeNode<T> getParent()
    {
        return parent;
    }

    public int getChildCount()
    {
        if (children == null)
        {
            return 0;
        }
        else
        {
            return children.size();
        }
    }

    public T getValue()
    {
        return value;
    }

}
