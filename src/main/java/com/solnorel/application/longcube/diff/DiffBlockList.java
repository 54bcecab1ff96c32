/*
 * Keeps an ordered list of diff blocks plus one selected value. Each block records left and right
 * start and end positions, a first and last line, and a type code. Callers append blocks with
 * addBlock and read them back by index through the per-field getters. clear empties the list and
 * resets the selection to 0. DiffMapPanel reads the count, lines and types from here, and uses the
 * selected value as its line-count scale.
 */
package com.solnorel.application.longcube.diff;

import java.util.ArrayList;

public class DiffBlockList{
	/**
	 * Not checked against the block count; setSelected stores any value it is given.
	 */
	int selected = 0;
	/**
	 * Raw list that holds only Block instances, in the order addBlock was called; the getters cast
	 * each element back to Block.
	 */
	ArrayList 	blocks 	= new ArrayList();
	public DiffBlockList(){
	}
	public void clear(){
		selected = 0;
		blocks.clear();
	}
	public void addBlock(long ls,long le,long rs,long re,int fl,int ll,int type){
		Block b = new Block(ls,le,rs,re,fl,ll,type);
		blocks.add(b);
	}
	public int getSelected(){
		return selected;
	}
	public void setSelected(int x){
		selected = x;
	}
	public int getBlockCount(){
		return blocks.size();
	}
	/**
	 * Every index getter below uses the same bounds check. An index below 0, or at or past the
	 * block count, yields -1 instead of an exception.
	 */
	public long getLeftStart(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getLeftStart();
		}else{
			return -1;
		}
	}
	public long getLeftEnd(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getLeftEnd();
		}else{
			return -1;
		}
	}
	public long getRightStart(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getRightStart();
		}else{
			return -1;
		}
	}
	public long getRightEnd(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getRightEnd();
		}else{
			return -1;
		}
	}
	public int getFirstLine(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getFirstLine();
		}else{
			return -1;
		}
	}
	public int getLastLine(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getLastLine();
		}else{
			return -1;
		}
	}
	public int getType(int idx){
		if(idx>=0 && idx<blocks.size()){
			return ((Block)blocks.get(idx)).getType();
		}else{
			return -1;
		}
	}
	/**
	 * Plain record: the constructor sets every field, and the getters only read them.
	 */
	class Block{
		long leftStart = 0;
		long leftEnd = 0;
		long rightStart = 0;
		long rightEnd = 0;
		int firstLine = 0;
		int lastLine = 0;
		int type = -1;
		public Block(long ls,long le,long rs,long re,int fl,int ll,int type){
			this.leftStart = ls;
			this.leftEnd = le;
			this.rightStart = rs;
			this.rightEnd = re;
			this.firstLine = fl;
			this.lastLine = ll;
			this.type = type;
		}
		public long getLeftStart(){
			return leftStart;
		}
		public long getLeftEnd(){
			return leftEnd;
		}
		public long getRightStart(){
			return rightStart;
		}
		public long getRightEnd(){
			return rightEnd;
		}
		public int getFirstLine(){
			return firstLine;
		}
		public int getLastLine(){
			return lastLine;
		}
		public int getType(){
			return type;
		}
	}
}
