package me.data;

import java.util.Vector;

import util.task.TaskQueue;

/**
 * One running operation of a ListData: its queue and the seqs of the callers waiting on it.
 */
class TaskChainItem {
    TaskQueue task;
    /**
     * Starts empty; holds the seq of each caller waiting on task.
     */
    Vector<Integer> mEnvironment = new Vector<Integer>();
}
