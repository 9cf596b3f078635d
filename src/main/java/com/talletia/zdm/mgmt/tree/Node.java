/*
 * Holds one node of a management tree: a name, a path, an optional text value, an optional
 * property object and an ordered list of child nodes. A node has either a value or children, but
 * not both, and addChild and setValue each check this from their own side. The property setters
 * create the NodeProperties object the first time one is used. Until then the property getters
 * return null.
 */
package com.talletia.zdm.mgmt.tree;

import java.util.ArrayList;

public class Node {

	private String name;
	private String value;
	
	private NodeProperties meta;
	
	private String path;

	private ArrayList<Node> children = new ArrayList<Node>();

	public Node() {
		
	}
	
	/**
	 * Guards addChild, so that a node which already has a value cannot gain children.
	 */
	private void assertNoValue(){
		
		if(value!=null){
			
			throw new IllegalArgumentException("A Node with a value must always terminate the recursion");
		}
	}
	
	/**
	 * Returns name.
	 * @return name
	 */
	public String getName() {
		return name;
	}

	public void addChild(Node child) {
		
		assertNoValue();
		children.add(child);
	}
	
	/**
	 * Sets the value of meta.
	 * @param meta meta value
	 */
	public void setMeta(NodeProperties meta) {
		// Replaces the whole property object, so any type, format or other property set earlier
		// through this node's setters is dropped.
		this.meta = meta;
	}

	/**
	 * Sets the value of name.
	 * @param name name value
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns path.
	 * @return path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * Sets the value of path.
	 * @param path path value
	 */
	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Returns children.
	 * @return children
	 */
	public ArrayList<Node> getChildren() {
		// Returns the live list, not a copy.
		return children;
	}

	/**
	 * Sets the value of value.
	 * @param value value
	 */
	public void setValue(String value) {
		
		// Clearing the value with null is always allowed, but a non-null value is refused once any
		// child exists.
		if(value!=null && !children.isEmpty()){
			
			throw new IllegalArgumentException("A Node with a value must always terminate the recursion");
		}
		this.value = value;
	}

	/**
	 * Returns value.
	 * @return value
	 */
	public String getValue() {
		return value;
	}
	
	
	public void setType(String type){
		
		// Creates the property object on first use, so these setters work on a node that never had
		// setMeta called.
		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setType(type);
	}
	
	public String getType(){
		
		return (meta == null) ? null : meta.getType();
	}
	
	public void setSize(String size){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setSize(size);
	}
	
	public String getVerNo(){
		
		return (meta == null) ? null : meta.getVerNo();
	}
	
	public void setVerNo(String verNo){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setVerNo(verNo);
	}
	
	public String getFormat(){

		return (meta == null) ? null : meta.getFormat();
	}
	
	public void setFormat(String format){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		// NodeProperties.setFormat lowercases the format and throws IllegalArgumentException
		// unless it matches one of FORMATS ignoring case; for example "INT" is stored as "int",
		// while "integer" fails.
		meta.setFormat(format);
	}
	
	public String getAcl(){

		return (meta == null) ? null : meta.getAcl();
	}
	
	public void setTstamp(String tstamp){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setTstamp(tstamp);
	}
	
	public String getTitle(){

		return (meta == null) ? null : meta.getTitle();
	}
	
	public void setAcl(String acl){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setAcl(acl);
	}
	
	public NodeProperties getMeta(){
		
		return meta;
	}
	
	public void setTitle(String title){

		if (meta == null) {
			
			meta = new NodeProperties();
		}
		meta.setTitle(title);
	}	
	
	@Override
	public String toString(){
		
		StringBuilder builder = new StringBuilder();

		builder.append("\r\n");
		return builder.toString();
	}
	
	
}
