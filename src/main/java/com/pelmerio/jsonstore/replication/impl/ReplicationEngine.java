/*
 * Base for replication engines: it checks the options once at construction, falling back to a
 * shared default when none are given. Trace, thread settings and the logger are read from the
 * replicator on each call, and subclasses supply runReplication for a single phase.
 */
package com.pelmerio.jsonstore.replication.impl;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.commons.log.Logger;
import com.pelmerio.jsonstore.JsonDBException;
import com.pelmerio.jsonstore.replication.BaseReplicator;
import com.pelmerio.jsonstore.replication.ReplicationOptions;
import com.pelmerio.jsonstore.replication.ReplicationResult;
import com.pelmerio.jsonstore.replication.Replicator;

/**
 * Replication abstraction and utility methods.
 *
 */
public abstract class ReplicationEngine {
    public enum Phase {PULL,PUSH};

    /**
     * One instance shared by every engine created without options.
     */
    private static ReplicationOptions defaultOptions = new ReplicationOptions();

    private BaseReplicator replicator;
    private ReplicationOptions options;
    
    public ReplicationEngine (BaseReplicator replicator, ReplicationOptions options) throws JsonException {
        // Save the options
        this.replicator = replicator;
        if(options==null) {
            options = defaultOptions;
        }
        // Runs after the fallback, so a default without a profile is rejected too; the replicator
        // itself is stored unchecked.
        if(options.getProfile()==null) {
            throw new JsonDBException(null,"No profile is set for the replication");
        }
        this.options = options; 
    }
    
    public BaseReplicator getReplicator() {
        return replicator;
    }
    public ReplicationOptions getOptions() {
        return options;
    }
    
    /**
     * These read the replicator on every call, so changes made to it after construction are seen.
     */
    public boolean isTrace() {
        return replicator.isTrace();
    }
    public int getThreadCount() {
        return replicator.getThreadCount();
    }
    public int getMultithreadThreshold() {
        return replicator.getMultithreadThreshold();
    }
    protected Logger getLogger() {
        return replicator.getLogger();
    }
    
    /**
     * Run the replication
     * @param phase
     * @param state moved in, moved out, potentially stored transient
     */
    public abstract ReplicationResult runReplication(Phase phase, Replicator.StateHolder state) throws JsonException;

}
