package com.solnorel.application.longcube.localbackup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import com.solnorel.util.FileUtil;

/**
 * 
 * 以树形结构记录各路径的备份状态
 */
public class BackupStatusManager {
	/**
	 * Any stored value other than NONE, PARTIAL or FULL reads back as STATE_INHERITED through
	 * StatusNode.getStatus. So STATE_UNSET (-1) reads as INHERITED.
	 */
	public static final int STATE_UNSET = -1;
	public static final int STATE_NONE = 0;
	public static final int STATE_PARTIAL = 1;
	public static final int STATE_FULL = 2;
	public static final int STATE_INHERITED = 3;
	/**
	 * 
	 * 顶级根目录的状态
	 */
	StatusNode rootNode = new StatusNode();
	/**
	 * Maps a normalized path string to its StatusNode. The StatusNode constructor registers each
	 * new node here, but the root node is never entered under a key.
	 */
	HashMap nodeMap = new HashMap();

	/**
	 * 
	 * 重置
	 */
	public synchronized void reset() {

		// The map is cleared together with replacing the root, so that no node from the old tree
		// stays reachable by path.
		nodeMap.clear();
		rootNode = new StatusNode();

	}

	/**
	 * 
	 * 添加节点
	 * 
	 * @param gPath
	 */
	public synchronized void addPath(String gPath) {
		addPathNodes(gPath, true);

	}
	
	/**
	 * 
	 * Add a path to the manager, creating parent nodes as neccessary
	 * 
	 * @param in_gPath
	 *            The path to add, using forward slashes (/)
	 * @param in_verify
	 *            whether or not to call containsPath to verify if the path is
	 *            already in the manager
	 */
	private synchronized void addPathNodes(String in_gPath, boolean in_verify) {
		// Normalizing first keeps the containsPath check and the map keys in one path form.
		String gPath = FileUtil.normalizePath(in_gPath);
		StatusNode currentNode = rootNode;
		if (in_verify && containsPath(gPath)) {
			return;
		}
		// The list ends with gPath and starts with its topmost ancestor, because each ancestor is
		// inserted at index 0. The loop stops when getParentPath yields null or an empty string.
		ArrayList pathArray = new ArrayList();
		pathArray.add(gPath);
		String parent = FileUtil.getParentPath(gPath);

		// Collect the ancestors, root first
		while (parent != null && parent.length() > 0) {
			pathArray.add(0, parent);
			parent = FileUtil.getParentPath(parent);
		}

		for (int i=0;i<pathArray.size();i++) {
			String currentPath = (String)pathArray.get(i);
			if (currentPath != null) {
				// Nodes that already exist are reused. A new node is attached under currentNode,
				// the last node on the chain, so that parents exist before their children.
				StatusNode theNode = findNode(currentPath);
				if (theNode == null) {
					theNode = new StatusNode(currentNode, currentPath);
					nodeMap.put(currentPath, theNode);
				}
				currentNode = theNode;
			}
		}
	}

	/**
	 * 
	 * 移除节点
	 * 
	 * @param gPath
	 */
	public synchronized void removePath(String gPath) {
		gPath = FileUtil.normalizePath(gPath);		
		StatusNode theNode = findNode(gPath);
		if (theNode == null) {
			return;
		}
		
		// Every node created by addPathNodes has a parent. Only the root has none, and the root is
		// not removed here.
		StatusNode theParent = theNode.getParent();

		if (theParent == null) {
			return;
		}	
		// Detach before unmapping. removeChild picks which count to decrement through getStatus,
		// and that lookup needs the node still in nodeMap.
		theParent.removeChild(theNode);		
		unmapNode(theNode);
	}

	/**
	 * 
	 * 从查找表中移除节点及其所有子节点
	 * 
	 * @param theNode
	 */
	private void unmapNode(StatusNode theNode) {
		// Removes the keys of the whole subtree, so that findNode no longer returns any descendant
		// of the removed node.
		nodeMap.remove(theNode.getName());
		StatusNode[] kids = theNode.childArray();
		for (int j = 0; j < kids.length; j++) {
			unmapNode(kids[j]);
		}
	}

	/**
	 * 
	 * 设置节点状态
	 * 
	 * @param in_gPath
	 * @param in_status
	 */
	public synchronized void setStatus(String in_gPath, int in_status) {
		String gPath = FileUtil.normalizePath(in_gPath);		
		// first, build a list of parents
		ArrayList pathArray = new ArrayList();
		// Only the ancestors of gPath are collected here, not gPath itself. Its status is set
		// last, below.
		String parent = FileUtil.getParentPath(gPath);

			while (parent != null && parent.length() > 0) {
				pathArray.add(0, parent);
				parent = FileUtil.getParentPath(parent);
			}

		Iterator theIt = pathArray.iterator();
		// now iterate over the list of parents
		// starting from the root (this is why we iterated backwards above)
		// to set children of the closest ancestor we find
		while (theIt.hasNext()) {
			parent  = (String)theIt.next();
			// A missing ancestor is created without the containsPath check, since findNode has
			// just missed.
			StatusNode theParent = findNode(parent);
			if (theParent == null) {
				addPathNodes(parent, false);
				theParent = findNode(parent);
			}
			// Only FULL and NONE are pushed down. For an ancestor in either state, every child
			// record the session lists under it gets a node carrying that same status. A PARTIAL
			// or INHERITED ancestor leaves its children as they are.
			int parentStatus = theParent.getStatus();
			if (parentStatus == STATE_FULL || parentStatus == STATE_NONE) {
				// apply the ancestor's status to its children listed in the database
				LocalBackupDatabase.FileRecord[] children = LocalBackupMain.getStorage().getSession().listRecords(parent);
				// listRecords returning null or an empty array means there are no children to
				// update.
				if (children != null && children.length > 0) {
					for (int k = 0; k < children.length; k++) {
						String thePath = children[k].getPath();
						StatusNode theNode = findNode(thePath);						
						if (theNode == null) {							
							addPathNodes(thePath, false);
						
							theNode = findNode(thePath);
						}
						if (parentStatus == STATE_FULL) {
							theNode.setStatus(STATE_FULL);
						}
						else if (parentStatus == STATE_NONE) {
							theNode.setStatus(STATE_NONE);
						}
					}
				}				
			}
		}
		// This is the target node itself. Setting it after its ancestors lets their counts settle
		// first.
		StatusNode theParent = findNode(gPath);	
		// when in_gPath is the path that was changed, make the change last
		// so that its parents have a chance to refresh
		if (theParent == null) {
			addPathNodes(gPath, false);
			theParent = findNode(gPath);
		}
		theParent.setStatus(in_status);
	}
	
	/**
	 * If in_gPath is null, no status is propagated from ancestors; only the listed paths are set.
	 * Unlike setStatus, gPath itself is in parentArray, so its own FULL or NONE is pushed onto its
	 * listed children. pathArray must not be null.
	 */
	public synchronized void setStatusForPaths(String in_gPath, String[] pathArray, int in_status) {
		String gPath = null;
		if (in_gPath != null) {
			gPath = FileUtil.normalizePath(in_gPath);		

		ArrayList parentArray = new ArrayList();
		parentArray.add(gPath);
		String parent = FileUtil.getParentPath(gPath);

		while (parent != null && parent.length() > 0) {
			parentArray.add(0, parent);
			parent = FileUtil.getParentPath(parent);
		}

		Iterator theIt = parentArray.iterator();
		// now iterate over the list of parents
		// starting from the root (this is why we iterated backwards above)
		// to set children of the closest ancestor we find
		
		while (theIt.hasNext()) {
			parent  = (String)theIt.next();
			StatusNode theParent = findNode(parent);
			if (theParent == null) {
				addPathNodes(parent, false);
				theParent = findNode(parent);
			}
			int parentStatus = theParent.getStatus();
			if (parentStatus == STATE_FULL || parentStatus == STATE_NONE) {
				// apply the ancestor's status to its children listed in the database
				LocalBackupDatabase.FileRecord[] children = LocalBackupMain.getStorage().getSession().listRecords(parent);
				if (children != null && children.length > 0) {
					for (int k = 0; k < children.length; k++) {
						String thePath = children[k].getPath();
						StatusNode theNode = findNode(thePath);						
						if (theNode == null) {							
							addPathNodes(thePath, false);						
							theNode = findNode(thePath);
						}
						if (parentStatus == STATE_FULL) {
							theNode.setStatus(STATE_FULL);
						}
						else if (parentStatus == STATE_NONE) {
							theNode.setStatus(STATE_NONE);
						}
					}
				}				
			}
		}
		}
		
		for (int i=0;i<pathArray.length;i++) {
			String thePath = pathArray[i];
			// Each listed path is normalized, created if missing, and given in_status.
			thePath = FileUtil.normalizePath(thePath);		

			StatusNode theNode = findNode(thePath);
			if (theNode == null) {
				addPathNodes(thePath, false);
				theNode = findNode(thePath);
			}

			theNode.setStatus(in_status);
		}
	}

	/**
	 * 
	 * 获取节点状态
	 * 
	 * @param in_gPath
	 * @return
	 */
	public synchronized int getStatus(String in_gPath) {
		// The walk goes root first. The first ancestor found as FULL or NONE decides the result. A
		// path with no node reads as NONE. Otherwise the target's own PARTIAL or INHERITED is
		// returned. Example: "a" PARTIAL, "a/b" FULL, "a/b/c" NONE gives FULL for "a/b/c".
		String gPath = FileUtil.normalizePath(in_gPath);

		ArrayList pathArray = new ArrayList();
		pathArray.add(gPath);
		String parent = FileUtil.getParentPath(gPath);
		while (parent != null && parent.length() > 0) {
			pathArray.add(0, parent);
			parent = FileUtil.getParentPath(parent);
		}
		
		Iterator theFind = pathArray.iterator();

		
		int iOb = -1;
		while (theFind.hasNext()) {
			iOb++;
			parent  = (String)theFind.next();			
			StatusNode theNode = findNode(parent);
			if (theNode == null) {				
				return STATE_NONE;			
			}
			int curstate = theNode.getStatus();
			if (curstate == STATE_FULL) {
				return STATE_FULL;
			}
			else if (curstate == STATE_NONE) {
				return STATE_NONE;
			}
			else {
				if (iOb == pathArray.size()-1) {
					return curstate;
				}
			}
		}		
		return STATE_NONE;
	}

	/**
	 * 
	 * 获取节点
	 * 
	 * @param in_gPath
	 * @return
	 */
	private StatusNode findNode(String in_gPath) {
		// Normalizes again so that callers may pass paths that are not yet normalized.
		String path = FileUtil.normalizePath(in_gPath);		
		return (StatusNode) nodeMap.get(path);
	}

	/**
	 * 
	 * 判断节点是否在路径中
	 * 
	 * @param in_gPath
	 * @return
	 */
	public synchronized boolean containsPath(String in_gPath) {
		// A direct map hit answers at once. Otherwise the ancestors are checked level by level.
		String gPath = FileUtil.normalizePath(in_gPath);
		if (nodeMap.containsKey(gPath)) {
			return true;
		}
		ArrayList targetName = new ArrayList();
		targetName.add(gPath);
		String parent = FileUtil.getParentPath(gPath);
		while (parent != null && parent.length() > 0) {
			targetName.add(0, parent);
			parent = FileUtil.getParentPath(parent);
		}

		Iterator theIt = targetName.iterator();

		StatusNode currentNode = rootNode;
		boolean result = false;
		boolean nodeMatched = false;

		// Side effect: the root's direct children are re-entered into nodeMap if their keys are
		// missing, so containsPath can change the map.
		StatusNode[] children = rootNode.childArray();
		for (int j = 0;j  < children.length; j++) {
			StatusNode c = children[j];
			String cp = c.getName();
			if (cp != null && !nodeMap.containsKey(cp)) {
				nodeMap.put(cp, c);				
			}
		}

		int iOb=-1;

		//一层一层遍历，每一次都要根据节点所拥有的孩子数量创建一个数组来进行遍历，如果该子节点有着该路径作为名称，则在将currentNode更换为这个currentNode
		while (theIt.hasNext()) {
			iOb++;		
			result = false;
			String cur  = (String)theIt.next();
			
			// Any path already in the map becomes the current node, from which the next level is
			// searched.
			if (nodeMap.containsKey(cur)) {
				currentNode = (StatusNode)nodeMap.get(cur);
				result = true;
				nodeMatched = true;
				if (iOb == targetName.size()-1) {
					return result;
				}
			}
			
			else {
				// Until something has matched, a level counts only if it is the same path as the
				// root node's name.
				if (!nodeMatched) {
					if (FileUtil.isSamePath(cur,rootNode.getName())) {
						nodeMatched = true;

						if (iOb == targetName.size()-1) {
							return true;
						}
					}
				}
				else {
					// Searches the current node's children by path. Children seen along the way
					// are entered into nodeMap.
					StatusNode[] theNodes = currentNode.childArray();
					if (!nodeMap.containsKey(cur)) {
						for (int item=0;item < theNodes.length; item++) {
							StatusNode i = theNodes[item];	
							String ip = i.getName();						
							if (ip != null && !nodeMap.containsKey(ip)) {
								nodeMap.put(ip, i);
							}
							if (FileUtil.isSamePath(cur,ip)) {
								currentNode = i;
								result = true;
								break;
							}
						}												
					}
					else {

						result = true;
						currentNode = (StatusNode)nodeMap.get(cur);
					}

				}
				// if we didn't have a match, leave now
				if (!result)

					return false;
			}
		}
		return result;
	}

	/**
	 * Inner class, so each node can reach nodeMap and the manager's resolved getStatus.
	 */
	class StatusNode {
		/**
		 * 区分这是不是根目录
		 */
		boolean isRoot = false;

		String name = "";

		StatusNode parent = null;
		/**
		 * 放置StatusNode
		 */
		HashSet children = new HashSet();
		/**
		 * The three counts below tally this node's children by status. They are kept up to date by
		 * addChild, removeChild, setStatus and updateCounts.
		 */
		int status = STATE_NONE;
		/**
		 * 全量备份的子节点数量
		 */
		int fullCount = 0;
		/**
		 * 部分备份的子节点数量
		 */
		int partialCount = 0;
		/**
		 * 没有备份的数量
		 */
		int noneCount = 0;

		/**
		 * root node constructor used only by rootNode
		 */
		public StatusNode() {
			// The root keeps its default name and a null parent, and is not entered in nodeMap.
			isRoot = true;
		}

		/**
		 * in_parent must not be null. The node is added to its parent before it is entered in
		 * nodeMap.
		 */
		public StatusNode(StatusNode in_parent, String in_name) {
			parent = in_parent;
			name = in_name;
			parent.addChild(this);
			nodeMap.put(name, this);

		}

		/**
		 * 
		 * add the specified node to the children of this one
		 * adjust the count fields to reflect the new child.
		 * @param theNode
		 */
		public void addChild(StatusNode theNode) {

			// StatusNode does not override equals, so the set holds distinct instances. Adding the
			// same node twice leaves the counts unchanged.
			if (!children.contains(theNode)) {
				children.add(theNode);
				// The bucket comes from the manager's resolved status, which can come from an
				// ancestor. INHERITED falls to default and is not counted, so the three counts can
				// sum to less than children.size().
				int theStatus = BackupStatusManager.this.getStatus(theNode.getName());
				switch (theStatus) {
				case STATE_NONE:
					noneCount++;
					break;
				case STATE_PARTIAL:
					partialCount++;
					break;
				case STATE_FULL:
					fullCount++;
					break;
				default:
					System.err.println("Error: refreshRestoreStatus");
					break;
				}
			}
		}

		/**
		 * 
		 * remove the specified node from the children of this node
		 * adjust the count fields, since the number of children has changed
		 * @param theNode
		 */
		public void removeChild(StatusNode theNode) {

			// Mirrors addChild, using the same resolved status to pick which count to decrement.
			if (children.contains(theNode)) {
				children.remove(theNode);
				int theStatus = BackupStatusManager.this.getStatus(theNode.getName());
				switch (theStatus) {
				case STATE_NONE:
					noneCount--;
					break;
				case STATE_PARTIAL:
					partialCount--;
					break;
				case STATE_FULL:
					fullCount--;
					break;
				default:
					System.err.println("Error: refreshRestoreStatus");
					break;
				}			
			}
		}

		public StatusNode getParent() {
			return parent;
		}
		/**
		 * 把children子集放入数组然后输出
		 * @return
		 */
		private StatusNode[] childArray() {
			StatusNode[] theArray = new StatusNode[children.size()];

			Iterator i = children.iterator();

			// Bounded by both the iterator and the size, so the array is never overrun.
			for (int z=0;i.hasNext() && z < children.size(); z++) {
				StatusNode o = (StatusNode)i.next();
				theArray[z] = o;
			}
			return theArray;
		}

		public String getName() {
			return name;
		}

		
		public int getStatus() {
			switch (status) {
			case STATE_NONE:
				return STATE_NONE;

			case STATE_PARTIAL:
				return STATE_PARTIAL;

			case STATE_FULL:
				return STATE_FULL;

			case STATE_INHERITED:
				return STATE_INHERITED;

			default:
				return STATE_INHERITED;
			}
		}

		
		/**
		 * 
		 * set the status of this StatusNode, keep track of changes in parent's children counts
		 * @param in_status
		 */
		public void setStatus(int in_status) {

			// The root has no parent to inform.
			if (isRoot == false) {
			// parentStatus holds this node's own resolved status, read before the change, so the
			// parent can move one child from the old bucket to the new one.
			int parentStatus = BackupStatusManager.this.getStatus(name);
			// inform parent
			parent.updateCounts(parentStatus, in_status);

			} 

			// FULL or NONE makes all of this node's children count in that single bucket. PARTIAL
			// and INHERITED leave the counts as they are.
			if (status != in_status) {
				status = in_status;
				switch (status) {
				case STATE_FULL:
					fullCount = children.size();
					partialCount = 0;
					noneCount = 0;
					break;
				case STATE_NONE:
					fullCount = 0;
					partialCount = 0;
					noneCount = children.size();
					break;

				default:
					break;
				}			
			}
		}

		/**
		 * 
		 * This is the method the children call to tell their parent that
		 * they have changed their status.  Basically, the system progates
		 * status changes up the tree until some parent that is not affected
		 * by the status change stops the propogation.
		 * @param in_oldStatus
		 * @param in_newStatus
		 */
		private void updateCounts(int in_oldStatus, int in_newStatus) {
			// A leaf has nothing to recount, so propagation stops here.
			if (children.size() == 0) {
				return;
			}
			if(in_oldStatus == in_newStatus) {
				return;
			}
			if(children.size() == 0) {		
				return;
			}

			// Moves one child from the old bucket to the new one. INHERITED or any other value is
			// reported and left uncounted.
			switch (in_oldStatus) {
			case STATE_NONE:
				noneCount--;
				break;
			case STATE_PARTIAL:
				partialCount--;
				break;
			case STATE_FULL:
				fullCount--;
				break;
			default:
				System.err.println("Error: refreshRestoreStatus");
				break;
			}

			// in_oldStatus is gone, it is now in_newStatus.
			switch (in_newStatus) {
			case STATE_NONE:
				noneCount++;
				break;
			case STATE_PARTIAL:
				partialCount++;
				break;
			case STATE_FULL:
				fullCount++;
				break;
			default:
				System.err.println("Error: refreshRestoreStatus");
				break;
			}

			// now set my own state based on the changes in each of my children's counts
			int newstate = STATE_PARTIAL;

			// Any PARTIAL child makes this node PARTIAL. It is FULL or NONE only when every child
			// is. Example: 3 children, 2 FULL and 1 NONE gives PARTIAL.
			if(partialCount > 0) {
				newstate = STATE_PARTIAL;
			}

			else if (fullCount == children.size()) {
				newstate = STATE_FULL;
			}
			else if (noneCount == children.size()) {
				newstate = STATE_NONE;
			}
			else {
				newstate = STATE_PARTIAL;
			}

			// Recurses upward through the parent's updateCounts. It ends at the root, or where the
			// resolved old and new status are equal.
			setStatus(newstate);
		}
	}
}
