/*
 * Creates, versions and upgrades a local project sources database through the data layer.
 * createStorage builds the newest schema on an empty store. convertStorage reads the stored
 * version with detectVersion, migrates the older views to the SourcesSchemaV3 layout, and fills
 * source hashes when the store had no version table. Both end in writeVersion, so a later
 * detectVersion returns CURRENT_VERSION. Every failure is logged and rethrown as
 * LocalProjectStorageException.
 */
package com.e1c.g5rt.prjstorage.local;

import com._1c.dmf.sql.SqlIdentifier;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceHasher;
import com.e1c.g5.runtime.core.designtime.espi.SourceHashing;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.ast.statements.UpdateStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.cache.FakeTreeSqlCache;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDBMSSpecificConversionsProvider;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV1;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV2;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV3;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ProjectStorageMigrator {

    private final static Logger log = LoggerFactory.getLogger(ProjectStorageMigrator.class);

    /**
     * Codes compared against the result of detectVersion. VERSION_NONE means the
     * cfg_storage_version table is absent. convertStorage compares the stored number against
     * VERSION_NONE and VERSION_LEGACY to choose the migration source and the numeric conversion.
     */
    static final int VERSION_NONE = 0;
    static final int VERSION_LEGACY = 1;
    static final int VERSION_2 = 2;

    /**
     * This is the value writeVersion stores and getCurrentVersion reports, so comparing it with
     * detectVersion's result shows whether a store is already up to date.
     */
    static final int CURRENT_VERSION = 2001;

    /**
     * Built once when the class loads. Connections in createStorage cover every V3 view, while the
     * version lookup in detectVersion needs only the version view.
     */
    private static final TreeSqlConnectionDerivativeDependencies STORAGE_DEPENDENCIES = StandaloneDerivativeDependenciesCreator
            .createDerivativeDependencies(SourcesSchemaV3.allViews);
    private static final TreeSqlConnectionDerivativeDependencies VERSION_DEPENDENCIES = StandaloneDerivativeDependenciesCreator
            .createDerivativeDependencies(SourcesSchemaV3.configVersionView);

    private ProjectStorageMigrator() {
    }

    /**
     * Migrating from an empty list of views to all V3 views creates the whole schema before the
     * version row is written over a connection that spans those views.
     */
    public static void createStorage(IG5DataLayer dataLayer, IDatabaseConnectionInfo connectionInfo) {
        try {
            dataLayer.simpleMigrate(connectionInfo, Collections.emptyList(), SourcesSchemaV3.allViews);

            try (ITreeSqlConnection connection = dataLayer.createConnection(connectionInfo, STORAGE_DEPENDENCIES,
                    FakeTreeSqlCache.INSTANCE)) {
                writeVersion(connection);
            }

        } catch (Exception e) {
            log.warn("Project storage creating error", e); //$NON-NLS-1$
            throw new LocalProjectStorageException(e);
        }
    }

    public static int getCurrentVersion() {
        return CURRENT_VERSION;
    }

    public static int detectVersion(IG5DataLayer dataLayer, IDatabaseConnectionsManager connectionsManager,
            IDatabaseConnectionInfo connectionInfo) {
        try {
            // The table is checked through introspection before any query, so a store without it
            // yields VERSION_NONE instead of taking the query path.
            if (!connectionsManager.getDataSource(connectionInfo).getIntrospection()
                    .tableExists(SqlIdentifier.name("cfg_storage_version"))) { //$NON-NLS-1$
                return VERSION_NONE;
            }

            try (ITreeSqlConnection connection = dataLayer.createConnection(connectionInfo, VERSION_DEPENDENCIES,
                    FakeTreeSqlCache.INSTANCE)) {

                SelectStatement selectStatement = QueryConstruct.selectQuery(
                        SelectList.select(QueryConstruct.field(SourcesSchemaV3.versionName)),
                        QueryConstruct.from("cfg_storage_version")); //$NON-NLS-1$

                try (ITreeSqlRowSet rowSet = connection.executeQuery(selectStatement, TreeSqlExecuteOptions.NO_CURSOR)) {
                    // Only the first row is read. If it comes back null, the method leaves the try
                    // blocks and throws the format exception at the end.
                    ITreeSqlRow row = rowSet.iterator().next();
                    if (row != null) {
                        return row.getNumber(SourcesSchemaV3.versionName.getNamePlain()).intValue();
                    }
                }
            }

        } catch (Exception e) {
            log.warn("Project storage detecting version error", e); //$NON-NLS-1$
            throw new LocalProjectStorageException(e);
        }

        throw new LocalProjectStorageException("Incorrect metadata storage format"); //$NON-NLS-1$
    }

    public static void convertStorage(IG5DataLayer dataLayer, IDatabaseConnectionsManager connectionsManager,
            IDatabaseConnectionInfo connectionInfo) {
        // This call sits outside the try, so its own LocalProjectStorageException reaches the
        // caller without being logged or wrapped a second time.
        int storeVersion = detectVersion(dataLayer, connectionsManager, connectionInfo);
        try {
            // Source views and conversion depend on the stored version: 0 migrates from V1 with DB
            // integer numerics, 1 migrates from V2 with DB integer numerics, and 2001 migrates
            // from V2 with ACTUAL conversions.
            dataLayer.simpleMigrate(connectionInfo,
                    storeVersion > VERSION_NONE ? SourcesSchemaV2.allViews : SourcesSchemaV1.allViews,
                    SourcesSchemaV3.allViews,
                    storeVersion > VERSION_LEGACY ? IDBMSSpecificConversionsProvider.Version.ACTUAL
                            : IDBMSSpecificConversionsProvider.Version.USE_DB_INT_TYPE_FOR_NUMERIC_VALUES);

            // Parameters for every hashed row are kept in memory and sent as a single batch after
            // the scan.
            List<IHostParameterContainer> values = new ArrayList<>();

            try (ITreeSqlConnection connection = dataLayer.createConnection(connectionInfo,
                    StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(SourcesSchemaV3.storageView,
                            SourcesSchemaV3.configVersionView), FakeTreeSqlCache.INSTANCE)) {

                // Only a store without a version table gets hashes computed; a store at
                // VERSION_LEGACY or above goes straight to writing the version.
                if (storeVersion == VERSION_NONE) {
                    // Fill in the hash column for every stored source file
                    try (ITreeSqlRowSet rows = connection.executeQuery(selectSourcesQuery())) {
                        for (ITreeSqlRow row : rows) {
                            ByteString fileData = row.getBytesOrNull("fileData"); //$NON-NLS-1$
                            String fileName = row.getString("fileName"); //$NON-NLS-1$
                            String tag = row.getString("tag"); //$NON-NLS-1$

                            // A row whose file data is null gets no update entry, so its hash
                            // column keeps whatever the migration left in it.
                            if (fileData == null) {
                                continue;
                            }

                            SourceFile sourceFile = SourceFile.fromByteString(fileName, fileData);
                            SourceHashing.Result hashResult = SourceHasher.INSTANCE.hash(sourceFile);

                            // The update key is the row's tag plus the path string of the
                            // SourceFile built from fileName. These parameter names must match
                            // those in UPDATE_FILE_DATA_STATEMENT.
                            values.add(createSourceParameters(tag, sourceFile.getPath().toString(), hashResult.getHash()));
                        }
                        // This runs inside the row-set block, once the loop has read every row.
                        connection.executeDmlBatch(UPDATE_FILE_DATA_STATEMENT, values);
                    }
                }
                // The version is written for every stored version, and only after the hash batch
                // has run without throwing.
                writeVersion(connection);
            }

        } catch (Exception e) {
            log.warn("Project storage converting error", e); //$NON-NLS-1$
            throw new LocalProjectStorageException(e);
        }
    }

    /**
     * Delete then insert in one transaction, leaving exactly one version row, always
     * CURRENT_VERSION.
     */
    private static void writeVersion(ITreeSqlConnection connection) {
        connection.beginTransaction();
        connection.executeDml(QueryConstruct.delete("cfg_storage_version", null)); //$NON-NLS-1$
        connection.executeDml(QueryConstruct.insert(QueryConstruct.into("cfg_storage_version"), //$NON-NLS-1$
                QueryConstruct.columns(SourcesSchemaV3.versionName),
                QueryConstruct.values(CURRENT_VERSION)));
        connection.commit();
    }

    /**
     * The aliases tag, fileName and fileData are the names convertStorage reads back from each
     * row, so renaming one side breaks the lookup.
     */
    private static SelectStatement selectSourcesQuery() {
        return QueryConstruct.selectQuery(SelectList.select(
                QueryConstruct.field(SourcesSchemaV3.tagName).as("tag"), //$NON-NLS-1$
                QueryConstruct.field(SourcesSchemaV3.fileNameName).as("fileName"), //$NON-NLS-1$
                QueryConstruct.field(SourcesSchemaV3.storageData).as("fileData") //$NON-NLS-1$
        ), QueryConstruct.from("SourcesStorage")); //$NON-NLS-1$
    }

    /**
     * Sets the hash column on rows that match both tag and file name. Each named parameter is the
     * plain column name, and createSourceParameters supplies values under those same names.
     */
    private static final UpdateStatement UPDATE_FILE_DATA_STATEMENT = QueryConstruct.update(
            QueryConstruct.target("SourcesStorage"), QueryConstruct.set(QueryConstruct.fieldValue(SourcesSchemaV3.hashName,
                    Expressions.namedParameter(SourcesSchemaV3.hashName.getNamePlain()))),
            QueryConstruct.where(
                    QueryConstruct.field(SourcesSchemaV3.tagName).eq(Expressions.namedParameter(SourcesSchemaV3.tagName.getNamePlain()))
                            .and(QueryConstruct.field(SourcesSchemaV3.fileNameName)
                                    .eq(Expressions.namedParameter(SourcesSchemaV3.fileNameName.getNamePlain())))));

    /**
     * Names and values alternate in this order: file name, tag, hash.
     */
    private static IHostParameterContainer createSourceParameters(String tag, String fileName, ByteString hash) {
        return HostParameterContainer.of(SourcesSchemaV3.fileNameName.getNamePlain(), fileName,
                SourcesSchemaV3.tagName.getNamePlain(), tag, SourcesSchemaV3.hashName.getNamePlain(), hash);
    }
}
