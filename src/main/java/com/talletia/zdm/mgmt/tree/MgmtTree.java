package com.talletia.zdm.mgmt.tree;

import com.talletia.zdm.syncml.model.VerDtd;

import java.util.ArrayList;

/**
 * Root of a management tree: the Man, Mod and VerDTD header values plus the top-level nodes, kept
 * in the order they were added.
 */
public class MgmtTree {

	private String man;
	private String mod;
	
	private VerDtd verDtd;

	private ArrayList<Node> nodes = new ArrayList<Node>();
	
	public MgmtTree(){}
	
	/**
	 * Returns man.
	 * @return man
	 */
	public String getMan() {
		return man;
	}

	/**
	 * Sets the value of verDtd.
	 * @param verDtd verDtd value
	 */
	public void setVerDtd(VerDtd verDtd) {
		this.verDtd = verDtd;
	}

	/**
	 * No check for null or duplicates. The order of calls is the order the serializer writes the
	 * nodes.
	 */
	public void addNode(Node node){
		
		nodes.add(node);
	}
	
	/**
	 * Sets the value of man.
	 * @param man man value
	 */
	public void setMan(String man) {
		this.man = man;
	}

	/**
	 * Returns mod.
	 * @return mod
	 */
	public String getMod() {
		return mod;
	}	
	/**
	 * Sets the value of mod.
	 * @param mod mod value
	 */
	public void setMod(String mod) {
		this.mod = mod;
	}

	/**
	 * Returns nodes.
	 * @return nodes
	 */
	public ArrayList<Node> getNodes() {
		// Returns the live list, so changes made through it change this tree.
		return nodes;
	}

	/**
	 * Returns verDtd.
	 * @return verDtd
	 */
	public VerDtd getVerDtd() {
		return verDtd;
	}
	
	@Override
	public String toString(){
		
		StringBuilder builder = new StringBuilder();

		return builder.toString();
	}
	
}
