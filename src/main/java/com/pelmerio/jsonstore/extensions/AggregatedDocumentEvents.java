package com.pelmerio.jsonstore.extensions;

import com.pelmerio.commons.json.JsonException;
import com.pelmerio.jsonstore.Database;
import com.pelmerio.jsonstore.Document;
import com.pelmerio.jsonstore.Store;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This class can be used as a general events handler that aggregates several document events
 * and disseminate them to the underlying listeners.
 */
public class AggregatedDocumentEvents implements DocumentEventsFactory {

    private EventHandler handler;
    
    /**
     * Creates a new global events provider.
     * <p>
     * By default, an empty event handler is created. The handler can be changed by using
     * the alternate constructor.
     * </p>
     */
    public AggregatedDocumentEvents() {
        this(new EventHandler());
    }
    
    /**
     * Constructor to force the handler to use.
     * 
     * @param handler the global DocumentEvents handler
     */
    public AggregatedDocumentEvents(EventHandler handler) {
        this.handler = handler;
    }
    
    /**
     * Final, so subclasses cannot replace the handler that aggregates events; they supply a
     * different one through the constructor instead.
     */
    @Override
    public final DocumentEvents getDocumentEventsHandler() {
        return handler;
    }
    
    /**
     * Register the given DocumentEvents handler to the global listeners.
     * @param handler the global handler
     */
    public synchronized void registerDocumentEvents(DocumentEvents handler) {
        this.handler.registerDocumentEvents(handler);
    }

    /**
     * Register the given DocumentEvents handler to a database.
     * <p>
     * Another option is to register the handler during the database creation.
     * </p>
     * @param database the database id
     * @param events the handler
     */
    public synchronized void registerDocumentEvents(String database, DocumentEvents events) {
        this.handler.registerDocumentEvents(database, events);
    }

    /**
     * Register the given DocumentEvents handler to a specific store. 
     * <p>
     * Another option is to register the handler during the store creation.
     * </p>
     * @param database the database id
     * @param store the store id
     * @param events the handler
     */
    public synchronized void  registerDocumentEvents(String database, String store, DocumentEvents events) {
        this.handler.registerDocumentEvents(database, store, events);
    }

    
    //
    // Event handlers for databases
    //
    
    private static class DatabaseEventRegistry {
        List<DocumentEvents>            databaseEvents;
        Map<String,List<DocumentEvents>> storeEvents;
    }
    
    /**
     * Event handler that registers handlers to disseminate them to the underlying listeners.
     */
    protected static class EventHandler extends DocumentEvents {
    
        private List<DocumentEvents>           globalEvents;
        private Map<String,DatabaseEventRegistry> eventRegistry;
        
        /**
         * Register the given DocumentEvents handler to the global listeners.
         * @param events the global handler
         */
        public synchronized void  registerDocumentEvents(DocumentEvents events) {
            if(globalEvents==null) {
                globalEvents = new ArrayList<DocumentEvents>();
            }
            // Duplicates are not filtered, so a handler registered twice is called twice per
            // event.
            globalEvents.add(events);
        }
        
        /**
         * Register the given DocumentEvents handler to a database.
         * <p>
         * Another option is to register the handler during the database creation.
         * </p>
         * @param database the database id
         * @param events the handler
         */
        public synchronized void registerDocumentEvents(String database, DocumentEvents events) {
            if(eventRegistry==null) {
                eventRegistry = new HashMap<String, DatabaseEventRegistry>();
            }
            DatabaseEventRegistry r = eventRegistry.get(database);
            if(r==null) {
                r = new DatabaseEventRegistry();
                eventRegistry.put(database, r);
            }
            if(r.databaseEvents==null) {
                r.databaseEvents = new ArrayList<DocumentEvents>();
            }
            r.databaseEvents.add(events);
        }
        
        /**
         * Register the given DocumentEvents handler to a specific store. 
         * <p>
         * Another option is to register the handler during the store creation.
         * </p>
         * @param database the database id
         * @param store the store id
         * @param events the handler
         */
        public synchronized void  registerDocumentEvents(String database, String store, DocumentEvents events) {
            if(eventRegistry==null) {
                eventRegistry = new HashMap<String, DatabaseEventRegistry>();
            }
            DatabaseEventRegistry r = eventRegistry.get(database);
            if(r==null) {
                r = new DatabaseEventRegistry();
                eventRegistry.put(database, r);
            }
            if(r.storeEvents==null) {
                r.storeEvents = new HashMap<String, List<DocumentEvents>>();
            }
            List<DocumentEvents> el = r.storeEvents.get(store);
            if(el==null) {
                el = new ArrayList<DocumentEvents>();
                r.storeEvents.put(store, el);
            }
            el.add(events);
        }
        
        @Override
        public void queryNewDocument(final Store store, final String unid) throws JsonException {
            browseHandlers(store.getDatabase().getId(), store.getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.queryNewDocument(store, unid);
                }
            });
        }
        @Override
        public void postNewDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.postNewDocument(doc);
                }
            });
        }

        @Override
        public void queryLoadDocument(final Store store, final String unid) throws JsonException {
            browseHandlers(store.getDatabase().getId(), store.getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.queryLoadDocument(store, unid);
                }
            });
        }
        @Override
        public void postLoadDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.postLoadDocument(doc);
                }
            });
        }

        @Override
        public void querySaveDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.querySaveDocument(doc);
                }
            });
        }
        @Override
        public void postSaveDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.postSaveDocument(doc);
                }
            });
        }

        @Override
        public void queryDeleteDocument(final Database database, final Store store, final String unid, final int id) throws JsonException {
            // When store is null, database must be non-null, or the id lookup throws a
            // NullPointerException.
            String db = (store!=null) ? store.getDatabase().getId() : database.getId();
            String st = (store!=null) ? store.getId() : null;
            browseHandlers(db, st, new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.queryDeleteDocument(database, store, unid, id);
                }
            });
        }
        @Override
        public void postDeleteDocument(final Database database, final Store store, final String unid, final int id) throws JsonException {
            String db = (store!=null) ? store.getDatabase().getId() : database.getId();
            String st = (store!=null) ? store.getId() : null;
            browseHandlers(db, st, new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.postDeleteDocument(database, store, unid, id);
                }
            });
        }

        @Override
        public void queryDeleteDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.queryDeleteDocument(doc);
                }
            });
        }
        @Override
        public void postDeleteDocument(final Document doc) throws JsonException {
            browseHandlers(doc.getDatabase().getId(), doc.getStore().getId(), new HandlerCallback() {
                @Override
                public void handle(DocumentEvents events) throws JsonException {
                    events.postDeleteDocument(doc);
                }
            });
        }

        /**
         * Browse the handlers of the store, then of its database, then the global ones.
         * @param database the database id
         * @param store the store id
         * @param cb the callback called for each handler
         * @throws JsonException
         */
        protected void browseHandlers(String database, String store, HandlerCallback cb) throws JsonException {
            // With a null database id, or nothing registered yet, only the global handlers run.
            if(database!=null && eventRegistry!=null) {
                DatabaseEventRegistry r = eventRegistry.get(database);
                if(r!=null) {
                    // A null store id, as in deletes without a Store, skips store-level handlers
                    // but still runs database-level ones.
                    if(store!=null && r.storeEvents!=null) {
                        List<DocumentEvents> el = r.storeEvents.get(store);
                        if(el!=null) {
                            for(DocumentEvents e: el) {
                                cb.handle(e);
                            }
                        }
                    }
                    if(r.databaseEvents!=null) {
                        for(DocumentEvents e: r.databaseEvents) {
                            cb.handle(e);
                        }
                    }
                }
            }
            if(globalEvents!=null) {
                for(DocumentEvents e: globalEvents) {
                    cb.handle(e);
                }
            }
        }
    }
    
    /**
     * Lets each event method share the single traversal in browseHandlers.
     */
    protected interface HandlerCallback {
        public void handle(DocumentEvents handler) throws JsonException;
    }
}
