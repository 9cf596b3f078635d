/*
 * Checks each tree access in three steps: the node's command ACL, then the principal's permission
 * in the store's ACL for the path, then a rule specific to the command. The principal and the
 * queried property flag (the operation, 0 when the whole node is meant) are held as fields and
 * must be set before a check runs. DmTreeHandler sets them for each request and registers this
 * validator as the tree's listener. Every refusal is a TreeException carrying the node's URI and a
 * status code.
 */
package com.talletia.zdm.tree.operation;

import com.talletia.zdm.core.tree.store.NodeValidator;
import com.talletia.zdm.core.tree.store.TreeException;
import com.talletia.zdm.core.tree.store.TreeStore;
import com.talletia.zdm.tree.property.AclRecord;
import com.talletia.zdm.tree.property.CommandAcl;
import com.talletia.zdm.tree.property.NodeProperties;
import com.talletia.zdm.core.tree.node.DmNode;
import com.talletia.zdm.util.log.Logger;

public class AccessValidator implements NodeValidator {
	private String principal = null;
	/**
	 * Property flag from NodeProperties for the current request. It stays set until it is changed,
	 * so it carries over between checks.
	 */
	private int operation = 0;
	private TreeStore store = null;

	public AccessValidator(TreeStore store) {
		this.store = store;
	}

	/**
	 * Refuses with 405 when the node has no command ACL at all, not only when its ACL lacks the
	 * command.
	 */
	private void checkCommandAllowed(int command, DmNode node)
			throws TreeException {
		CommandAcl acl = node.getCommandAcl();

		if ((acl == null) || (!acl.isAllowed(command)))
			throw new TreeException(node.getUri(), 405,
					"command not allowed");
	}

	private void checkPermission(int command, String path)
			throws TreeException {
		// requests on the ACL property skip the permission check
		if (this.operation == 1)
			return;
		AclRecord acl = this.store.getAclForPath(path);

		if (!acl.isPermitted(this.principal, command)) {
			Logger.error("acl.isPermitted return false command:" + command
					+ ",Acl:" + acl);
			throw new TreeException(path, 425,
					"permissions denied");
		}
	}

	private void checkNoChildren(DmNode node) throws TreeException {
		if (node.isLeaf())
			throw new TreeException(node.getUri(), 405, "Leaf nodes cannot have children.");
	}

	private void checkDeletable(DmNode node) throws TreeException {
		if (node.getScope() == 0)
			throw new TreeException(node.getUri(), 405, "Delete Failed, node is permanent node.");
	}

	/**
	 * Applies to property reads only for flags that isNonStructural accepts, so ACL, Struct,
	 * StructData, TNDS and whole-node reads (0) pass unchecked. Example: a Size read (8) on an
	 * interior node passes the null check only if the property exists, then fails with 405 because
	 * Size is answered only for leaves.
	 */
	private void checkGetProperty(DmNode node) throws TreeException {
		if (!NodeProperties.isNonStructural(this.operation))
			return;

		if (node.getProperty(this.operation) == null) {
			throw new TreeException(node.getUri(), 500,
					"Get property does not exsits.");
		}

		if ((this.operation == 8) && (!node.isLeaf())) {
			throw new TreeException(node.getUri(), 405,
					"Get size property does not support.");
		}
	}

	private void noOpCheck(DmNode node) {
		if (this.operation == 0);
	}

	/**
	 * A replace with operation 0 is a value replace and passes. Otherwise only ACL (1), Name (4)
	 * and Title (16) may change, and Name may not change on scope-0 nodes. An ACL change needs the
	 * principal to hold replace (4) permission on the node's own ACL, because checkPermission
	 * returns early for operation 1.
	 */
	private void checkReplace(DmNode node) throws TreeException {
		if (this.operation == 0)
			return;
		if ((this.operation != 1) && (this.operation != 16) && (this.operation != 4)) {
			throw new TreeException(node.getUri(), 405, "Replace is allowed only on Name, ACL and Title properties of the node.");
		}
		if ((this.operation == 4) && (node.getScope() == 0)) {
			throw new TreeException(node.getUri(), 405, "'Name' MUST NOT be changed for permanent objects");
		}

		if (this.operation == 1) {
			AclRecord acl = this.store.getAclForPath(node.getUri());

			if (!acl.isPermitted(this.principal, 4)) {
				Logger.error("acl.isPermitted return false command:" + 4
						+ ",Acl:" + acl);
				throw new TreeException(node.getUri(), 425,
						"permissions denied");
			}
			if (!node.isLeaf());
		}
	}

	@Override
	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	@Override
	public void setOperation(int operation) {
		this.operation = operation;
	}

	// command codes: 1 get, 2 add, 4 replace, 8 delete
	@Override
	public void checkAccess(DmNode node, int command) throws TreeException {
		String path = node.getUri();

		checkCommandAllowed(command, node);
		checkPermission(command, path);
		switch (command) {
		case 4:
			checkReplace(node);
			break;
		case 1:
			checkGetProperty(node);

			break;
		case 2:
			checkNoChildren(node);
			break;
		case 16:
			noOpCheck(node);
			break;
		case 8:
			checkDeletable(node);
			break;
		}
	}
}
