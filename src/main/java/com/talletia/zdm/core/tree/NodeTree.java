/*
 * A generic tree that holds a root TreeNode and a source URI and finds nodes by slash-separated
 * path. findNode drops anything from the first '?' onward and one trailing '/'. It then descends
 * from the given start node, or from the root, only into children whose path is a '/'-bounded
 * prefix of the target or equals it.
 */
package com.talletia.zdm.core.tree;

public class NodeTree<T>
{

    private TreeNode<T> root;
    private String sourceUri;

    /**
     * True when s equals s1, or when s occurs in s1 and s1 continues with '/' at s's length; for
     * example, s "./A" matches s1 "./A/B" but not "./AB".
     */
    private boolean isAncestorPath(String s, String s1)
    {
        if (s1.indexOf(s) != -1 && s1.substring(s.length()).startsWith("/"))
        {
            return true;
        }
        if (s.equals(s1))
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Returns the node whose path equals s, or null; when several children qualify, the result
     * comes from the last one examined.
     */
    private TreeNode<T> findNodeIn(String s, TreeNode<T> treeNode)
    {
        if (treeNode.getPath().equals(s))
        {
            return treeNode;
        }
        Object obj = null;
        for (TreeNode<T> child : treeNode.getChildren())
        {
            if (isAncestorPath(child.getPath(), s))
            {
                obj = findNodeIn(s, child);
            }
        }

        return ((TreeNode<T>) (obj));
    }

    public TreeNode<T> findNode(String s, TreeNode<T> root)
    {
        if (root == null)
        {
            root = getRoot();
        }
        int i = s.indexOf("?");
        if (i != -1)
        {
            s = s.substring(0, i);
        }
        // For example, "./A/?list=Struct" becomes "./A/" and then "./A".
        if (s.endsWith("/"))
        {
            s = s.substring(0, s.length() - 1);
        }
        return findNodeIn(s, root);
    }

    public void setRoot(TreeNode<T> root)
    {
        this.root = root;
    }

    /**
     * Clears the deepest child lists first, then this node's list; node values are not touched.
     */
    public void removeChildren(TreeNode<T> treeNode)
    {
        if (treeNode.getChildren() == null)
        {
            return;
        }
        for (TreeNode<T> child : treeNode.getChildren())
        {
            removeChildren(child);
        }

        treeNode.getChildren().clear();
    }

    public TreeNode<T> getRoot()
    {
        return root;
    }

    public TreeNode<T> findByPath(String s)
    {
        return findNode(s, null);
    }

    public String getSourceUri()
    {
        return sourceUri;
    }

    public void setSourceUri(String sourceUri)
    {
        this.sourceUri = sourceUri;
    }

}
