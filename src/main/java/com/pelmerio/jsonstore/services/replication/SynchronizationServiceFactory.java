/*
 * Binds the replication URLs to service instances. The factory's default contributor registers
 * five binders, and each one forwards the request context and the split path components,
 * unchanged, to one of the abstract get...Service methods. A concrete subclass decides which
 * service object answers each URL. The contributor is an inner, non-static class, so its binders
 * call the enclosing factory's methods and it can only be created from a factory instance, as
 * getDefaultServiceContributor does.
 */
package com.pelmerio.jsonstore.services.replication;

import com.pelmerio.commons.services.HttpService;
import com.pelmerio.commons.services.HttpServiceContext;
import com.pelmerio.commons.services.rest.AbstractRestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceBinder;
import com.pelmerio.commons.services.rest.RestServiceContributor;
import com.pelmerio.commons.services.rest.RestServiceFactory;

import java.util.List;

/**
 * Main factory for all services related to replication.
 * <br>
 * An implementation of this class is responsible to return the services, the
 * URL binders being provided in the class SynchronizationServiceContributor.
 *
 */
public abstract class SynchronizationServiceFactory extends RestServiceFactory {
	public SynchronizationServiceFactory(String pathPrefix) {
		// The path prefix is handed straight to RestServiceFactory; this class adds no handling of
		// its own.
		super(pathPrefix);
	}

	@Override
	protected RestServiceContributor getDefaultServiceContributor() {
		// A new contributor is created on each call, and it is bound to this factory, so its
		// binders reach this instance's abstract methods.
		return new SynchronizationServiceContributor();
	}
	
	protected abstract ReplicationInformationService getInformationService(HttpServiceContext context, String[] components);
	protected abstract ReplicationCheckService getReplicationCheckService(HttpServiceContext context, String[] components);
	protected abstract ReplicationDateService getReplicationDateService(HttpServiceContext context, String[] components);
	protected abstract ReplicationChangesListService getReplicationChangesListService(HttpServiceContext context, String[] components);
	protected abstract ReplicationUpdateService getReplicationUpdateService(HttpServiceContext context, String[] components);

	/**
	 * Default binder for the sync services.
	 */
	public class SynchronizationServiceContributor extends AbstractRestServiceContributor {
		/**
		 * The five binders are appended to the caller's list in the order written below, after
		 * anything the list already holds.
		 */
		@Override
		public void createServicesBinders(RestServiceFactory factory, List<RestServiceBinder> binders) {
			
			// Information
			binders.add( new RestServiceBinder() {
				@Override
				public HttpService createService(HttpServiceContext context, String[] components) {
					return getInformationService(context,components);
				}
			});
			
			// Replication Check
			binders.add( new RestServiceBinder( "replication", "check") {
				@Override
				public HttpService createService(HttpServiceContext context, String[] components) {
					return getReplicationCheckService(context,components);
				}
			});
			
			// Replication Date
			binders.add( new RestServiceBinder( "databases", null, "replication", "date" ) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] components) {
					return getReplicationDateService(context,components);
				}
			});
			
			// Replication Changes List
			binders.add( new RestServiceBinder( "databases", null, "replication", "listchanges" ) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] components) {
					return getReplicationChangesListService(context,components);
				}
			});
			
			// Replication Update
			binders.add( new RestServiceBinder( "databases", null, "replication", "update" ) {
				@Override
				public HttpService createService(HttpServiceContext context, String[] components) {
					return getReplicationUpdateService(context,components);
				}
			});
			
		}
	}


}
