/*
 * Process pool split into a fixed number of equal-sized nodes, each a separate pool with its own
 * filter. The last node accepts any process and is kept by the constructor, by reset and by
 * trimming. The other slots are filled on demand with nodes that accept a single process key, and
 * trimPoolNodes removes empty, idle ones. The node array is replaced as a whole under this
 * object's lock, so a caller keeps iterating over the array it obtained. Listeners hear of every
 * add and remove, which also stamps the update time.
 */
package com.welreren.oms.invoker.service.process.pool;

import com.welreren.oms.invoker.exception.NullArgumentException;
import com.welreren.oms.invoker.service.process.Process;
import com.welreren.oms.invoker.service.process.ProcessMatcherUtil;
import com.welreren.oms.invoker.service.process.pool.monitoring.ProcessPoolMonitorData;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class ProcessPoolCluster 
implements ProcessPool{
	
	private final static Log log = LogFactory.getLog("eoms.invoker.process-pool-cluster");

	/**
	 * Milliseconds a node must stay empty and unchanged before trimPoolNodes may remove it.
	 */
	private final static int POOL_INACTIVITY_TIMEOUT = 5000;
	
	/**
	 * Slot i holds the node whose pool ID is i, or null while no node exists there; the last slot
	 * holds the catch-all node.
	 */
	private ProcessPoolNode[] nodes;
	private int poolSize;
	private int nodesCount;
	private int totalSize;
	private boolean closed;
	private Date updated;
	private List<ProcessPoolListener> listeners;
	
	public ProcessPoolCluster(){
		this(20);
	}
	
	public ProcessPoolCluster(int aPoolSize){
		this(aPoolSize,10);
	}
	
	public ProcessPoolCluster(int aPoolSize, int aPoolsCount){
		super();
		if (aPoolSize < 0){
			throw new IllegalArgumentException("pool size can not be negative: "+aPoolSize);
		}
		if (aPoolsCount < 1){
			throw new IllegalArgumentException("pools count can not be less than 1: "+aPoolsCount);
		}

		poolSize = aPoolSize;
		nodesCount = aPoolsCount;
		// Size counts every slot, occupied or not, e.g. 20 cells times 10 nodes gives 200.
		totalSize = poolSize * nodesCount;
		closed = false;
		// любой процесс может попасть в пул с указанным индеком
		nodes = new ProcessPoolNode[nodesCount];
		// The catch-all node takes the last index, leaving the lower ones for named nodes.
		int altPoolIdx = (nodesCount - 1);
		nodes[altPoolIdx] = 
			new ProcessPoolNode(
					altPoolIdx, 
					new ProcessPoolImpl(
							altPoolIdx, 
							poolSize, 
							ProcessPoolFilterAny.FILTER, 
							false)
					);
		touch();
		log.info("pool-size: "+poolSize+", pools-count: "+aPoolsCount);			
	}
	
	protected ProcessPoolNode[] getPoolNodes(){
		synchronized (this){
			return nodes;
		}
	}
	
	/**
	 * Returns null when the cluster is closed or no slot is empty. The new node goes into a copy
	 * of the array, so callers holding the old array are not affected.
	 */
	private ProcessPoolNode addPoolNode(ProcessPoolFilter aFilter){
		synchronized (this){
			// если пул закрыт - выходим
			if (closed){
				return null;
			}
			// создаем список вновьсозданным пулом
			ProcessPoolNode[] e = new ProcessPoolNode[nodes.length];
			ProcessPoolNode result = null;
			for (int i = 0; i < nodes.length; i++){
				e[i] = nodes[i];
				// первая свободная ячейка 
				if (e[i] == null && result == null){
					result = new ProcessPoolNode(i,new ProcessPoolImpl(i,poolSize,aFilter,false));
					e[i] = result;
				}
			}
			if (result != null){
				// замена списка только если мы добавили пул
				nodes = e;
				if (log.isDebugEnabled()){
					log.debug("pool added: "+result.pool);
				}			
			}
			return result;
		}
	}	
	
	/**
	 * The cluster as a whole takes any process as long as it is not closed.
	 */
	public boolean match(Process aProcess){
		return !closed;
	}
	
	public void setListeners(List<ProcessPoolListener> aListeners){
		listeners = aListeners;
	}

	public int size(){
		return totalSize;
	}
	
	/**
	 * The first existing named node whose filter matches takes the process. Failing that, a new
	 * node for the process key is created in the first empty slot. Failing that too, the catch-all
	 * node takes it. A node's add may return null, and then no listener is notified.
	 */
	public PoolEntry add(Process aProcess) {
		if (aProcess == null){
			throw new NullArgumentException("process");
		}
		// не подходит по фильтру
		if (!match(aProcess)){
			return null;
		}
		PoolEntry result = null;
		boolean matched = false;
		ProcessPoolNode node = null;
		ProcessPoolNode[] nodes = getPoolNodes();
		// The loop stops before the last slot, so the catch-all node is used only as the final
		// fallback.
		for (int i =0; i < nodes.length - 1 && !matched;i++){
			node = nodes[i];
			// нет такого пула или он не совпадает
			if (node == null || !node.pool.match(aProcess)){
				continue;
			}
			matched = true;
			// A matching node ends the search even if its add returns null; the process then does
			// not fall through to the catch-all node.
			result = node.pool.add(aProcess);
			break;
		}
		// попытаемся добавить новый пул
		if (!matched){
			// Once this node exists, later processes with the same key match it in the loop above
			// and go to it.
			node = addPoolNode(new ProcessPoolFilterNamed(ProcessMatcherUtil.getProcessKey(aProcess.getProperties())));
			if (node != null){
				matched = true;
				result = node.pool.add(aProcess);
			}
		}
		if (!matched){
			// мы не смогли определить куда пристроить процесс, добавим его в наименее специализированный пул
			result = nodes[nodes.length - 1].pool.add(aProcess);
		}
		if (result != null){
			// уведомляем слушателей о добавлении
			fireEntryAdded(result);
		}
		return result;
	}

	/**
	 * Maps a flat index onto a node and a cell, e.g. with poolSize 20, index 47 goes to node 2,
	 * cell 7. An empty slot or an index past the last node gives null.
	 */
	public PoolEntry takeEntry(int aIndex) {
		int nodeIdx = (int)Math.floor(aIndex / poolSize);
		int entryIdx = aIndex % poolSize;
		ProcessPoolNode node = nodeIdx < nodesCount ? getPoolNodes()[nodeIdx] : null;
		return node == null ? null : node.pool.takeEntry(entryIdx); 
	}

	public void removeEntry(PoolEntry aEntry){
		if (aEntry == null){
			throw new NullArgumentException("pool-entry");
		}
		// The entry's pool ID selects the node, so an entry whose slot is now empty raises
		// IllegalArgumentException.
		ProcessPoolNode node = getPoolNodes()[aEntry.getPool()];
		if (node == null){
			throw new IllegalArgumentException("invalid entry on removeEntry: entry "+aEntry+" pointing to unknown pool-node");
		}
		node.pool.removeEntry(aEntry);
		fireEntryRemoved(aEntry);
	}

	public void returnEntry(PoolEntry aEntry) {
		if (aEntry == null){
			throw new NullArgumentException("pool-entry");
		}
		ProcessPoolNode node = getPoolNodes()[aEntry.getPool()];
		if (node == null){
			throw new IllegalArgumentException("invalid entry on returnEntry: entry "+aEntry+" pointing to unknown pool-node");
		}
		node.pool.returnEntry(aEntry);
	}
	
	/**
	 * Empty slots count as fully free because a node could be created there. E.g. 10 slots with
	 * only the catch-all node, which has 5 free cells, give 9 × 20 + 5 = 185.
	 */
	public int estimateFree(){
		int free = 0;
		for (ProcessPoolNode node : getPoolNodes()){
			free += node == null ? poolSize : node.pool.estimateFree();
		}
		return free;
	} 

	private void fireEntryAdded(PoolEntry aEntry){
		touch();
		if (listeners != null){
			Iterator<ProcessPoolListener> i = listeners.iterator();
			while (i.hasNext()){
				i.next().entryAdded(this, aEntry);
			}
		}
	}

	private void fireEntryRemoved(PoolEntry aEntry){
		touch();
		if (listeners != null){
			Iterator<ProcessPoolListener> i = listeners.iterator();
			while (i.hasNext()){
				i.next().entryRemoved(this, aEntry);
			}
		}
	}
	
	private void touch(){
		updated = new Date();
	}

	public Date updated() {
		return updated;
	}
	
	/**
	 * Closing succeeds only when every cell is free; otherwise the flag is set back to open.
	 */
	public boolean close(){
		closed = estimateFree() == size();
		return closed;
	}
	
	public boolean isClosed(){
		return closed;
	}
	
	/**
	 * Resets every existing node, then starts over with only a fresh catch-all node, so all named
	 * nodes are dropped.
	 */
	public void reset(){
		synchronized (this){
			// вызываем reset всех пулов в кластере
			for (int i = 0; i < nodes.length; i++){
				ProcessPoolNode node = nodes[i];
				if (node == null){
					continue;
				}
				node.pool.reset();
			}
			// сбрасываем основные свойства класса
			closed = false;
			nodes = new ProcessPoolNode[nodesCount];
			// пул специальный, который способен инкапсулировать процессы с любым фильтром
			int altPoolIdx = (nodesCount - 1);
			nodes[altPoolIdx] = 
				new ProcessPoolNode(
						altPoolIdx, 
						new ProcessPoolImpl(
								altPoolIdx, 
								poolSize, 
								ProcessPoolFilterAny.FILTER, 
								false)
						);
			touch();
			log.info("reset: "+poolSize+", pools-count: "+nodes.length);			
		}
	}
	
	/**
	 * A node can go only if it is not the catch-all node, all its cells are free and its pool has
	 * not been updated for at least aTimeout ms.
	 */
	private boolean canRemoveNode(ProcessPoolNode aNode, int aTimeout){
		
		return 
			aNode.index != nodesCount - 1 
			&& aNode.pool.estimateFree() == poolSize 
			&& (new Date()).getTime() - aNode.pool.updated().getTime() >= aTimeout;
	}
	
	public void trimPoolNodes(){
		trimPoolNodes(POOL_INACTIVITY_TIMEOUT);
	}
	
	protected void trimPoolNodes(int aTimeout){
		synchronized (this){
			ProcessPoolNode[] e = new ProcessPoolNode[nodes.length];
			boolean changed = false;
			ProcessPoolNode node;
			for (int i = 0; i < nodes.length; i++){
				node = nodes[i];
				if (node == null){
					continue;
				}
				// если пул простаивал достаточно время - удаляем его
				if (
						canRemoveNode(node, aTimeout)
						&& node.pool.close()
					){
					// Removal also requires the node's pool to accept close; the emptied slot can
					// then host a new named node.
					e[i] = null;
					changed = true;
					if (log.isDebugEnabled()){
						log.debug("pool removed: "+node.pool);
					}			
				}else{
					e[i] = node;
				}
			}
			// The array is replaced only when a node was actually removed.
			if (changed){
				nodes = e;
			}
		}
	}
	
	protected ProcessPoolNode[] getNodes(){
		return nodes;
	}

	/**
	 * Only existing nodes whose pools are not closed appear in the per-node data, keyed by slot
	 * index.
	 */
	public ProcessPoolMonitorData getMonitorData(){
		synchronized (this){
			ProcessPoolMonitorData data = new ProcessPoolMonitorData();
			data.updated = updated();
			data.size = size();
			data.freeCells = estimateFree();
			data.filter = null;
			data.type = "cluster";
			data.nodes = new HashMap<Integer, ProcessPoolMonitorData>();
			for (int i = 0; i < nodes.length; i++){
				ProcessPoolNode node = nodes[i];
				if (node == null || node.pool.isClosed()){
					continue;
				}
				data.nodes.put(node.index,node.pool.getMonitorData());
			}
			return data;
		}
	}
	
	/**
	 * Pairs a pool with its slot index. removeEntry and returnEntry find the node through the
	 * entry's pool ID, so the two must agree.
	 */
	protected static class ProcessPoolNode{
		
		public final int index;
		public final ProcessPool pool;
		
		public ProcessPoolNode(int aIndex,ProcessPool aPool){
			super();
			index = aIndex;
			pool = aPool;
		}
		
	}
}
