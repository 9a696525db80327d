/*
 * Builds the JSON store command set by passing one new instance of each command class to the
 * inherited putCommand. That gives 19 commands: connect, six for databases, four for stores, two
 * for documents, five listings and a JSQL query command. The single instance in the static field
 * is created when the class is loaded, and the protected constructor lets subclasses start from
 * the same set.
 */
package com.pelmerio.jsonstore.command;

import com.pelmerio.command.impl.CommandFactoryImpl;
import com.pelmerio.jsonstore.command.database.DatabaseCountCommand;
import com.pelmerio.jsonstore.command.database.DatabaseDeleteCommand;
import com.pelmerio.jsonstore.command.database.DatabaseDropCommand;
import com.pelmerio.jsonstore.command.database.DatabaseExportCommand;
import com.pelmerio.jsonstore.command.database.DatabaseImportCommand;
import com.pelmerio.jsonstore.command.database.DatabaseMetaCommand;
import com.pelmerio.jsonstore.command.document.LoadDocumentCommand;
import com.pelmerio.jsonstore.command.document.LoadDocumentMetaCommand;
import com.pelmerio.jsonstore.command.jsql.JsqlCommand;
import com.pelmerio.jsonstore.command.list.ListDatabasesCommand;
import com.pelmerio.jsonstore.command.list.ListDocumentsCommand;
import com.pelmerio.jsonstore.command.list.ListIndexesCommand;
import com.pelmerio.jsonstore.command.list.ListInstancesCommand;
import com.pelmerio.jsonstore.command.list.ListStoresCommand;
import com.pelmerio.jsonstore.command.store.StoreCountCommand;
import com.pelmerio.jsonstore.command.store.StoreDeleteCommand;
import com.pelmerio.jsonstore.command.store.StoreExportCommand;
import com.pelmerio.jsonstore.command.store.StoreMetaCommand;

/**
 * Factory for the jstore command.
 */
public class JstoreCommandFactory extends CommandFactoryImpl {

	/**
	 * Built when the class is first loaded; every use of this field shares the same command
	 * objects.
	 */
	public static JstoreCommandFactory instance = new JstoreCommandFactory();
	
	/**
	 * The commands are added in the constructor, so a subclass already has the whole set when its
	 * own constructor body runs.
	 */
	protected JstoreCommandFactory() {
		super("JSON store command set");

		// Connect
		putCommand( new ConnectCommand() );

		// Database
		putCommand( new DatabaseMetaCommand() );
		// Each database command shown resolves its target through JstoreParameters, so each needs
		// the connection that connect stores.
		putCommand( new DatabaseDropCommand() );
		putCommand( new DatabaseDeleteCommand() );
		putCommand( new DatabaseCountCommand() );
		putCommand( new DatabaseExportCommand() );
		putCommand( new DatabaseImportCommand() );
		
		// Stores
		putCommand( new StoreMetaCommand() );
		putCommand( new StoreDeleteCommand() );
		putCommand( new StoreCountCommand() );
		putCommand( new StoreExportCommand() );

		// Documents
		putCommand( new LoadDocumentCommand() );
		putCommand( new LoadDocumentMetaCommand() );
		
		// List
		putCommand( new ListDatabasesCommand() );
		putCommand( new ListStoresCommand() );
		putCommand( new ListIndexesCommand() );
		putCommand( new ListInstancesCommand() );
		putCommand( new ListDocumentsCommand() );
		
		// Queries
		putCommand( new JsqlCommand() );
	}
}
