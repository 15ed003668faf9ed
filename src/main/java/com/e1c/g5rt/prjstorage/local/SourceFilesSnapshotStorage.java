/*
 * Keeps snapshots of project source files in a database through TreeSql. Each snapshot is one row
 * in the versions view, holding its tag and a serialized string with its parent tag, its
 * dependency tags and its own tag. Each added or deleted file is one row in the storage view,
 * keyed by path and snapshot tag. Reads go through a reader chosen by the detected storage schema
 * version, and the files of a snapshot and its dependencies are merged in a SourceFileIndex by
 * generation. Snapshots are cached in memory by tag, and the first load first preloads every
 * stored snapshot.
 */
package com.e1c.g5rt.prjstorage.local;

import com.e1c.annotations.Nullable;
import com.e1c.g5.datalayer.IG5DataLayer;
import com.e1c.g5.datalayer.StandaloneDerivativeDependenciesCreator;
import com.e1c.g5.datalayer.TreeSqlConnectionDerivativeDependencies;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileDescriptor;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileEncoders;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileEncoding;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesReader;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesSnapshot;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesStorage;
import com.e1c.g5.treesql.ast.expressions.value.ConstantExpression;
import com.e1c.g5.treesql.ast.statements.InsertValuesStatement;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.HostParameterContainer;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5.treesql.execution.TreeSqlExecuteOptions;
import com.e1c.g5.treesql.execution.cache.TreeSqlCacheForStorageProvider;
import com.e1c.g5.treesql.parameters.IHostParameterContainer;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionInfo;
import com.e1c.g5rt.datalayer.database.IDatabaseConnectionsManager;
import com.e1c.g5rt.prjstorage.local.internal.LocalStorageSourceFilesSnapshot;
import com.e1c.g5rt.prjstorage.local.internal.SourceFileFetcher;
import com.e1c.g5rt.prjstorage.local.internal.SourceFileHashFetcher;
import com.e1c.g5rt.prjstorage.local.internal.SourceFileIndex;
import com.e1c.g5rt.prjstorage.local.internal.SourceFileVersionFetcher;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV1;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV2;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV3;
import com.e1c.g5rt.utils.common.G5Preconditions;
import com.e1c.g5rt.utils.common.io.UncheckedIOException;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.io.BaseEncoding;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import java8.util.function.BiFunction;
import java8.util.function.Function;
import java8.util.function.Supplier;
import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

public final class SourceFilesSnapshotStorage implements SourceFilesStorage {

	/**
	 * getSnapshot and loadSnapshots return this instance for the name "empty_src" without querying
	 * the database. It has no parent and no dependencies.
	 */
	public static final LocalStorageSourceFilesSnapshot EMPTY_SNAPSHOT =
			new LocalStorageSourceFilesSnapshot("empty_src", null, Collections.emptySet());

	/**
	 * This many files or descriptors are requested per readFiles or readHashes call. The read
	 * loops stop at the first empty batch.
	 */
	private static final int BATCH_SIZE = 1000;
	/**
	 * Flag values written to the flags column. ONE marks data that compress gzipped. ZERO marks
	 * raw data, and deleted-file rows also get ZERO.
	 */
	private static final BigDecimal ZERO = BigDecimal.valueOf(0L);
	public static final BigDecimal ONE = BigDecimal.valueOf(1L);
	
	/**
	 * There is one dependency set per schema generation. selectDependencies maps VERSION_NONE to
	 * the V1 views, VERSION_LEGACY and VERSION_2 to the V2 views, and CURRENT_VERSION to the V3
	 * views.
	 */
	private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES_2001 = 
			StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(SourcesSchemaV3.allViews);
	private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES_LEGACY = 
			StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(SourcesSchemaV2.allViews);
	private static final TreeSqlConnectionDerivativeDependencies DEPENDENCIES_V0 = 
			StandaloneDerivativeDependenciesCreator.createDerivativeDependencies(SourcesSchemaV1.allViews);
	/**
	 * Static, so all instances share it. Each connection takes the cache for its database type
	 * through get.
	 */
	private static final TreeSqlCacheForStorageProvider CACHE_PROVIDER =
			new TreeSqlCacheForStorageProvider(9);
	
	/**
	 * Compression needs encoded data strictly larger than this. A 1024-byte file stays raw, while
	 * a 1025-byte yaml file is compressed.
	 */
	private static final int COMPRESSION_THRESHOLD = 1024;
	
	/**
	 * Builds a reader for a snapshot and a path prefix. Each call opens a fresh connection and
	 * hands it to the reader.
	 */
	private final BiFunction<SourceFilesSnapshot, String, SourceFilesReader> snapshotCursorFactory;
	/**
	 * Each get creates a new connection, and the caller must close it.
	 */
	private final Supplier<ITreeSqlConnection> connectionSupplier;
	/**
	 * Maps snapshot tags to snapshot instances. No size or expiry limit is set. createSnapshot
	 * fills it after commit, and querySnapshots fills it after each deserialization.
	 */
	private final Cache<String, LocalStorageSourceFilesSnapshot> snapshotCache = 
			CacheBuilder.newBuilder().build();
	
	/**
	 * Stays null until detection returns the current version. A store still on an older schema is
	 * detected again on every call, so a later upgrade is seen without creating a new instance.
	 */
	private volatile Integer serverVersion = null;
	
	// whether the stored snapshots have already been preloaded into the cache
	private volatile boolean initialized;
	
	/**
	 * The constructor does no database work. The arguments are only captured by the two lambdas,
	 * so version detection waits until the first connection or reader is needed.
	 */
	public SourceFilesSnapshotStorage(
	    	IG5DataLayer g5DataLayer, 
	    	IDatabaseConnectionInfo connectionInfo,
	    	IDatabaseConnectionsManager connectionsManager) {

		// For each connection, the dependency set is picked for the detected schema version first.
		// This detection may query the store unless the current version is already cached.
		this.connectionSupplier = () -> {
		    TreeSqlConnectionDerivativeDependencies dependencies = 
		    		selectDependencies(g5DataLayer, connectionInfo, connectionsManager);
		    return g5DataLayer.createConnection(connectionInfo, dependencies,
		    		CACHE_PROVIDER.get(g5DataLayer.getDatabaseType(connectionInfo))); 
		};

		snapshotCursorFactory = (snapshot, namePrefix) -> {	    
			// Readers are chosen from the detected version. VERSION_NONE gets SourceFileFetcher,
			// any other version below CURRENT_VERSION gets SourceFileHashFetcher, and the rest get
			// SourceFileVersionFetcher. The casts throw ClassCastException for snapshots of other
			// types.
			int version = resolveServerVersion(g5DataLayer, connectionInfo, connectionsManager);
			if (version == ProjectStorageMigrator.VERSION_NONE) {
				return new SourceFileFetcher((LocalStorageSourceFilesSnapshot)snapshot, openConnection(), namePrefix);
			}
			if (version < ProjectStorageMigrator.CURRENT_VERSION) {
				return new SourceFileHashFetcher((LocalStorageSourceFilesSnapshot)snapshot, openConnection(), namePrefix);
			}
			return new SourceFileVersionFetcher((LocalStorageSourceFilesSnapshot)snapshot, openConnection(), namePrefix);
		};
	}
	
	
	private TreeSqlConnectionDerivativeDependencies selectDependencies(
	    	IG5DataLayer g5DataLayer, 
	    	IDatabaseConnectionInfo connectionInfo,
	    	IDatabaseConnectionsManager connectionsManager) {
	    	
		// A version matching none of the four constants throws IllegalStateException, so creating
		// a connection fails for such a store.
		switch (resolveServerVersion(g5DataLayer, connectionInfo, connectionsManager)) {
		case ProjectStorageMigrator.VERSION_NONE:
		    return DEPENDENCIES_V0;
		case ProjectStorageMigrator.VERSION_LEGACY:
		case ProjectStorageMigrator.VERSION_2:
		    return DEPENDENCIES_LEGACY;
		case ProjectStorageMigrator.CURRENT_VERSION: return DEPENDENCIES_2001;
		default:
		    throw new IllegalStateException();
		}
    }
	
	
	private int resolveServerVersion(
	    	IG5DataLayer g5DataLayer, 
	    	IDatabaseConnectionInfo connectionInfo,
	    	IDatabaseConnectionsManager connectionsManager) {
	    	
		// Double-checked locking: the volatile read skips the lock once the version is cached.
		// Inside the lock, the field is checked again so concurrent callers run detection one at a
		// time.
		if (serverVersion != null)
		    return serverVersion;
		synchronized (this) {
			if (serverVersion != null) {
			    return serverVersion;
			}
			int resolvedVersion = ProjectStorageMigrator.detectVersion(
					g5DataLayer, connectionsManager, connectionInfo);
			// Only the current version is remembered. Any older result is returned for this call
			// only.
			if (resolvedVersion == ProjectStorageMigrator.getCurrentVersion()) {
			    serverVersion = resolvedVersion;
			}
			return resolvedVersion;
		}
	}
	
	/**
	 * The output format is "<base64 of parent tag>;<base64 of the dependency tags, each followed
	 * by ';'>;<own tag>". For parent p, dependencies b and c, and tag d, it is base64("p") then
	 * ';', then base64("b;c;") then ';', then d. Base64 keeps the inner ';' out of the outer
	 * split. The own tag is written raw, so it must not contain ';'.
	 */
	private static String serializeSnapshot(LocalStorageSourceFilesSnapshot snapshot) {
		StringBuilder builder = new StringBuilder();
		LocalStorageSourceFilesSnapshot prev = snapshot.getParent();
		builder.append(prev != null ? encodeBase64(prev.getTag()) : "");
		builder.append(';');
		StringBuilder sb = new StringBuilder();
		for (SourceFilesSnapshot reference : snapshot.getDependencies()) {
			sb.append(reference.getTag());
		    sb.append(';');
		}		
		builder.append(encodeBase64(sb.toString()));
		builder.append(';');
		builder.append(snapshot.getTag());
		return builder.toString();
	}
	
	private LocalStorageSourceFilesSnapshot deserializeSnapshot(String data, ITreeSqlConnection conn) {
		// With no parent and no dependencies the data looks like ";;d". String.split keeps leading
		// and middle empty fields, so the array still has three entries.
		String[] components = data.split(";");
		LocalStorageSourceFilesSnapshot prev = null;
		
		String version = components[2];
		String prevStr = components[0];
		String references = components[1];
		if (!prevStr.equals("")) {
			// The parent is loaded through loadSnapshots on the same connection. This recurses up
			// the ancestry, and each loaded ancestor is cached before the child is built.
			prev = loadSnapshot(decodeBase64(prevStr), conn);
		
		}
		Collection<? extends SourceFilesSnapshot> refs;
		if (!references.equals("")) {
			// For a decoded "b;c;", split drops the trailing empty field and yields b and c, which
			// are all loaded in one call.
			refs = loadSnapshots(Arrays.asList(decodeBase64(references).split(";")), conn);
		}
		else {
			refs = Collections.emptySet();
		}
		
		return new LocalStorageSourceFilesSnapshot(
				version, 
				prev,
				refs);
	}
	
	private static String encodeBase64(String s) {
		// Tags are encoded as UTF-8 before base64, and decodeBase64 reverses this with the same
		// charset.
		return BaseEncoding.base64().encode(s.getBytes(Charsets.UTF_8));
	}
	
	private static String decodeBase64(String s) {
		return new String(BaseEncoding.base64().decode(s),Charsets.UTF_8);
	}
	

	/**
	 * Reads every file ("" prefix) of each snapshot returned by getSelfAndDependencies and merges
	 * them in the index. Readers come from snapshotCursorFactory, so they depend on the schema
	 * version.
	 */
	@Override
	public Map<SourcePath, ? extends SourceFile> getSourceFiles(SourceFilesSnapshot version) {
		SourceFileIndex<SourceFile> index = new SourceFileIndex<>();
		Function<LocalStorageSourceFilesSnapshot, Collection<SourceFile>> sourceReader = 
				snapshot -> readSourceFiles(snapshot, "");
		collectFiles(index, (LocalStorageSourceFilesSnapshot)version, sourceReader);
		return index.getFileMap();
	}
	
	
	/**
	 * Works like getSourceFiles, except that path.toString() is passed to each reader as its name
	 * prefix.
	 */
	@Override
	public Map<SourcePath, ? extends SourceFile> getSourceFilesForFile(SourcePath path, SourceFilesSnapshot version) {
		SourceFileIndex<SourceFile> index = new SourceFileIndex<>();
		Function<LocalStorageSourceFilesSnapshot, Collection<SourceFile>> sourceReader = 
				snapshot -> readSourceFiles(snapshot, path.toString());
		collectFiles(index, (LocalStorageSourceFilesSnapshot)version, sourceReader);
		return index.getFileMap();
	}

	/**
	 * Descriptors are read with SourceFileVersionFetcher over connectionSupplier, not through the
	 * version-dependent snapshotCursorFactory.
	 */
	@Override
	public Map<SourcePath, ? extends SourceFile> getSourceDescriptors(SourceFilesSnapshot version) {
		SourceFileIndex<SourceFileDescriptor> index = new SourceFileIndex<>();
		Function<LocalStorageSourceFilesSnapshot, Collection<SourceFileDescriptor>> sourceReader = 
				snapshot -> readSourceDescriptors(snapshot, ""); 
		collectDescriptors(index, (LocalStorageSourceFilesSnapshot)version, sourceReader);
		return index.getFileMap();
	}

	/**
	 * A new snapshot takes prevSnapshot as its parent. Each added file becomes a row with its
	 * encoded data, and each deleted path becomes a row with null data and hash. The version row
	 * and the file rows are written in one transaction, and the snapshot is cached only after
	 * commit. An exception from the database leaves out the cache step.
	 */
	@Override
	public SourceFilesSnapshot createSnapshot(
			@Nullable SourceFilesSnapshot prevSnapshot, 
			Collection<SourceFile> addedFiles,
			Collection<SourcePath> deletedFilesPaths) {
		G5Preconditions.checkArgumentNotNull(addedFiles);
		G5Preconditions.checkArgumentNotNull(deletedFilesPaths);
		
		LocalStorageSourceFilesSnapshot snapshot;
		if (prevSnapshot == null) {
		    // A null prevSnapshot creates a root snapshot with no parent, so its serialized parent
		    // field is empty.
		    snapshot = new LocalStorageSourceFilesSnapshot(null);
		} else {
		    snapshot = new LocalStorageSourceFilesSnapshot((LocalStorageSourceFilesSnapshot)prevSnapshot);
		}
		List<IHostParameterContainer> parameterSets = new ArrayList<>(addedFiles.size());
		for (SourceFile s : addedFiles) {
			SourceFileEncoding.Encoded encoded = SourceFileEncoders.DEFAULT.encode(s);
		    ByteString data = encoded.getData();
		    // The hash comes from the encoder before any compression. For example, a 5000-byte
		    // yaml file is gzipped and flagged ONE. A 5000-byte file of another type, or an
		    // 800-byte xbsl file, stays raw with ZERO.
		    BigDecimal flags = ZERO;
	    	if (data.size() > COMPRESSION_THRESHOLD && isCompressibleSource(s)) {
	    		data = compress(data);
	    		flags = ONE;
			}			
		    parameterSets.add(buildFileParameters(
		    		s.getPath().toString(), 
		    		snapshot.getTag(),
		    		data,
		    		encoded.getHash(),
		    		flags));
		}
		for (SourcePath path : deletedFilesPaths) {
			parameterSets.add(buildFileParameters(path.toString(), snapshot.getTag(), null, null, ZERO));
		}			
		try (ITreeSqlConnection conn = openConnection()) {
			// The snapshot row is inserted before the file rows. Both inserts are committed
			// together, so the file rows always come with their snapshot row.
			conn.beginTransaction();
			conn.executeDml(buildSnapshotInsert(snapshot));
			conn.executeDmlBatch(INSERT_FILES_STATEMENT, parameterSets);
			conn.commit();
		}
		// Caching after commit lets later lookups of this tag return the same instance without a
		// query.
		snapshotCache.put(snapshot.getTag(), snapshot);
		return snapshot;
	}

	private static boolean isCompressibleSource(SourceFile sourceFile) {
		
		// The suffix check is case-sensitive and needs no dot, so any name ending in xbsl, yaml or
		// svg qualifies.
		String fileName = sourceFile.getPath().getName();
		return fileName.endsWith("xbsl") 
				|| fileName.endsWith("yaml")
				|| fileName.endsWith("svg");
		
	}

	
	private static ByteString compress(ByteString data) {
		
		// The buffer and the gzip buffer are sized to the input but capped at 1 MiB. A 3000-byte
		// input gets 3000 bytes, and a 5 MB input gets 1048576.
		int capacity = Math.min(1024 * 1024, data.size());
		
		ByteString.Output compressedData = ByteString.newOutput(capacity);
		
		try (GZIPOutputStream stream = new GZIPOutputStream(compressedData, capacity, true)) {
			
			// After GZIPOutputStream is closed the compressedData too
			
			stream.write(data.asUnsafeByteArray(), 0, data.size());
			// toByteString runs before try-with-resources closes the stream, so finish must write
			// the gzip trailer into compressedData first. Without it the returned bytes would be
			// truncated.
			stream.finish();
			stream.flush();
			
			return compressedData.toByteString();
		} 
		catch (IOException e) {
			
			// The checked IOException from gzip writing is rethrown unchecked, so callers such as
			// createSnapshot do not declare it.
			throw new UncheckedIOException(e);
		}
	}


	/**
	 * Reverses compress for data flagged ONE by reading the whole gzip stream into one ByteString.
	 * Corrupt or non-gzip input surfaces as UncheckedIOException.
	 */
	public static ByteString decompress(ByteString source) {
		
		try (GZIPInputStream stream = new GZIPInputStream(source.newInput())) {
			
			return ByteString.readFrom(stream);
		} 
		catch (IOException e) {
			
			throw new UncheckedIOException(e);
		}
	}

	@Override
	public SourceFilesReader openSourceCursor(SourceFilesSnapshot snapshot) {
		// A snapshot not of type LocalStorageSourceFilesSnapshot throws IllegalArgumentException
		// here rather than ClassCastException in the factory. The caller owns the returned reader
		// and must close it.
		Preconditions.checkArgument(snapshot instanceof LocalStorageSourceFilesSnapshot);
		return snapshotCursorFactory.apply(snapshot, "");
	}
	
	/**
	 * Names other than "empty_src" go through loadSnapshot without a connection, so a new one is
	 * opened if needed. An unknown name throws IllegalArgumentException from querySnapshots.
	 */
	public SourceFilesSnapshot getSnapshot(String snapshotName) {
		if (snapshotName.equals("empty_src")) {
		    return EMPTY_SNAPSHOT;
		}
		return loadSnapshot(snapshotName, null);
	}

	/**
	 * Cache hits come first in input order, followed by queried snapshots in database row order.
	 * The result order can therefore differ from the order of versions.
	 */
	public List<? extends SourceFilesSnapshot> getSnapshots(Collection<String> versions) {
		return loadSnapshots(versions, null);
	}

	private static void collectFiles(
	    	SourceFileIndex<SourceFile> collected,
	    	LocalStorageSourceFilesSnapshot targetSnapshot, 
	    	Function<LocalStorageSourceFilesSnapshot, Collection<SourceFile>> sourceReader) {
	    	
		// Generation 0 is the requested snapshot itself, read with its ancestors, then its
		// dependencies, so the index lets the snapshot's own entries win over theirs for a path.
		int generation = 0;
		// Generation grows by one for each snapshot in the order getSelfAndDependencies yields
		// them. This number is what the index uses to rank entries for the same path.
		for (SourceFilesSnapshot snapshot : targetSnapshot.getSelfAndDependencies()) {
			Collection<SourceFile> files = sourceReader.apply((LocalStorageSourceFilesSnapshot)snapshot);
			collected.addFiles(files, generation);
			generation++;
		}
	}	
	
	private static void collectDescriptors(
	    	SourceFileIndex<SourceFileDescriptor> collected,
	    	LocalStorageSourceFilesSnapshot targetSnapshot, 
	    	Function<LocalStorageSourceFilesSnapshot, Collection<SourceFileDescriptor>> sourceReader) {
	    	
		int generation = 0;
		// Uses the same generation numbering as collectFiles, applied to descriptors.
		for (SourceFilesSnapshot snapshot : targetSnapshot.getSelfAndDependencies()) {
			Collection<SourceFileDescriptor> descriptors = sourceReader.apply((LocalStorageSourceFilesSnapshot)snapshot);
			collected.addFiles(descriptors, generation);
			generation++;
		}
	}
	
	private Collection<SourceFile> readSourceFiles(LocalStorageSourceFilesSnapshot snapshot, String namePrefix) {
		List<SourceFile> result = new ArrayList<>();
		// The reader and its resources are closed by try-with-resources once an empty batch ends
		// the loop.
		try (SourceFilesReader cursor = snapshotCursorFactory.apply(snapshot, namePrefix)) {
			Collection<? extends SourceFile> files = cursor.readFiles(BATCH_SIZE);
			while (!files.isEmpty()) {
				result.addAll(files);
			    files = cursor.readFiles(BATCH_SIZE);
			}
		}
		return result;
	}
	
	private Collection<SourceFileDescriptor> readSourceDescriptors(LocalStorageSourceFilesSnapshot snapshot, String namePrefix) {
		List<SourceFileDescriptor> result = new ArrayList<>();
		// Resources close in reverse order, so the cursor closes before the connection it reads
		// from.
		try (ITreeSqlConnection conn = connectionSupplier.get();
				 SourceFileVersionFetcher cursor = new SourceFileVersionFetcher(snapshot, conn, namePrefix);) {
			Collection<? extends SourceFileDescriptor> descriptors = cursor.readHashes(BATCH_SIZE);
			while (!descriptors.isEmpty()) {
				result.addAll(descriptors);
			    descriptors = cursor.readHashes(BATCH_SIZE);
			}
		}
		return result;
	}

	
	private LocalStorageSourceFilesSnapshot loadSnapshot(
		String snapshotName,
		@Nullable ITreeSqlConnection connection) {
		// Delegates to loadSnapshots with a one-element list and takes the first result.
		return loadSnapshots(Collections.singleton(snapshotName), connection).get(0);
	}
		
	/**
	 * Starts with ensureInitialized, so the first call loads all stored snapshots. Names that are
	 * cached, or equal to "empty_src", are served from memory. The rest are fetched together in
	 * one query, on the given connection or on a new one. For names [a, b, a] with only a cached,
	 * the set dedups the query to b, but the result is [a, a, b].
	 */
	private List<LocalStorageSourceFilesSnapshot> loadSnapshots(
	    	Collection<String> snapshotNames,
	    	@Nullable ITreeSqlConnection connection) {
	    	
		G5Preconditions.checkArgumentNotNull(snapshotNames);
		ensureInitialized(connection);

		
		Set<String> snapshotNamesSet = new HashSet<>(snapshotNames); 
		List<LocalStorageSourceFilesSnapshot> result = new ArrayList<>(snapshotNamesSet.size());
		for (String name : snapshotNames) {
			if (name.equals("empty_src")) {
				result.add(EMPTY_SNAPSHOT);
			    snapshotNamesSet.remove(name);
			}
			LocalStorageSourceFilesSnapshot cachedSnapshot = snapshotCache.getIfPresent(name);
			if (cachedSnapshot != null) {
				result.add(cachedSnapshot);
			    snapshotNamesSet.remove(name);
			}
		}
		if (!snapshotNamesSet.isEmpty()) {
			List<? extends LocalStorageSourceFilesSnapshot> querySnapshots;
			if (connection != null) {
				querySnapshots = querySnapshots(connection, snapshotNamesSet);				
			}
			else {
				try (ITreeSqlConnection conn = openConnection()) {
					querySnapshots = querySnapshots(conn, snapshotNamesSet);				
				}
			}
			result.addAll(querySnapshots);
		}
		return result;
	}
	
	/**
	 * Another double-checked lock, the same way resolveServerVersion uses one.
	 */
	private void ensureInitialized(@Nullable ITreeSqlConnection connection) {
		if (initialized) {
		    return;
		}
		synchronized (this) {
			if (initialized) {
			    return;
			}
		    // The flag is set before preloading because preloadSnapshots calls getSnapshot, which
		    // calls back into ensureInitialized. The early true makes that nested call return at
		    // once instead of preloading again, and the lock is reentrant for the same thread.
		    initialized = true;
		    if (connection != null) {
		    	preloadSnapshots(connection);
		    }
		    else {
				try (ITreeSqlConnection conn = openConnection()) {
					preloadSnapshots(conn);
				}
		    	
		    }
		}
	}
	
	/**
	 * Every stored version id is read in ascending order, then each is loaded through getSnapshot.
	 * All names are gathered first, so the row set is closed before the nested queries run.
	 * Ancestors loaded by deserialization are cached, so later names in the list can be cache
	 * hits. Each name not yet cached still opens its own connection, because getSnapshot passes
	 * none.
	 */
	private void preloadSnapshots(ITreeSqlConnection conn) {
		final String dataAlias = "data";
    	SelectStatement query = QueryConstruct.selectQuery(
    			SelectList.select(
    					RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.versionIdName).as(dataAlias)),
    			QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV3.versionsView.getName())
    					.as(RowsSourcePlaceHolder.t1())))
    			.orderBy(QueryConstruct
    					.field(SourcesSchemaV3.versionIdName)
    					.asc());
		List<String> snapshotNames = new ArrayList<>(); 
		try (ITreeSqlRowSet rs = conn.executeQuery(query, TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : rs) {
				snapshotNames.add(row.getString(dataAlias));
			}
		}
		for (String snapshotName : snapshotNames) {
			getSnapshot(snapshotName);
		}		
	}
	
	/**
	 * Fetches the serialized data for all names with one IN query. Each result is deserialized,
	 * cached by tag and returned.
	 */
	private List<LocalStorageSourceFilesSnapshot> querySnapshots(
			ITreeSqlConnection conn, 
			Set<String> snapshotNamesSet) {
		final String dataAlias = "data";
		List<ConstantExpression> ids = StreamSupport.stream(snapshotNamesSet)
				.map(s -> Expressions.constant(s))
				.collect(Collectors.toList());
		SelectStatement query = QueryConstruct.selectQuery(
				SelectList.select(
						RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.versionData).as(dataAlias)),
				QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV3.versionsView.getName())
						.as(RowsSourcePlaceHolder.t1())),
				QueryConstruct
					.where(RowsSourcePlaceHolder.t1()
							.field(SourcesSchemaV3.versionIdName)
							.in(ids)));

		List<String> serializedSnapshots = new ArrayList<>(snapshotNamesSet.size()); 
		try (ITreeSqlRowSet rs = conn.executeQuery(query, TreeSqlExecuteOptions.NO_CURSOR)) {
			for (ITreeSqlRow row : rs) {
				serializedSnapshots.add(row.getString(dataAlias));
			}
		}
		List<LocalStorageSourceFilesSnapshot> result = new ArrayList<>(serializedSnapshots.size());
				
		// Any missing name fails the whole call before anything is deserialized or cached. For
		// example, asking for a and b when only a is stored returns one row against two names and
		// throws.
		if (serializedSnapshots.size() != snapshotNamesSet.size()) {
			throw new IllegalArgumentException("Sources for all version not found");
		}
		
		for (String serializedSnapshot : serializedSnapshots) {
			LocalStorageSourceFilesSnapshot snapshot = deserializeSnapshot(serializedSnapshot, conn);
			snapshotCache.put(snapshot.getTag(), snapshot);
			result.add(snapshot);
		}
	
		return result;
	}
	
	/**
	 * The version row holds the tag as its id and serializeSnapshot output as its data, which
	 * deserializeSnapshot later parses.
	 */
	private static InsertValuesStatement buildSnapshotInsert(LocalStorageSourceFilesSnapshot snapshot) {
		return QueryConstruct.insert(
				QueryConstruct.into(SourcesSchemaV3.versionsView.getName()),
				QueryConstruct.columns(
						SourcesSchemaV3.versionIdName, SourcesSchemaV3.versionData),
				QueryConstruct.values(
						snapshot.getTag(), 
						serializeSnapshot(snapshot)));
	}
	
	/**
	 * The keys must match the parameter names of INSERT_FILES_STATEMENT. Deleted-file rows pass
	 * null for data and hash.
	 */
	private static IHostParameterContainer buildFileParameters(String path, String version, 
			@Nullable ByteString data, 
			@Nullable ByteString hash,
			BigDecimal flags) {
		return HostParameterContainer.of(SourcesSchemaV3.fileNameName.getNamePlain(), path, 
				SourcesSchemaV3.tagName.getNamePlain(), version, 
				SourcesSchemaV3.storageData.getNamePlain(), data,
				SourcesSchemaV3.hashName.getNamePlain(), hash,
				SourcesSchemaV3.flagsName.getNamePlain(), flags);
	}

	/**
	 * Each call returns a new connection through connectionSupplier, and the caller is responsible
	 * for closing it.
	 */
	private ITreeSqlConnection openConnection() {
	    return connectionSupplier.get();
	}

	/**
	 * One parameterized insert is shared by all instances. createSnapshot runs it once per
	 * parameter set in a batch, with columns bound by the plain names built in
	 * buildFileParameters.
	 */
	private static final InsertValuesStatement INSERT_FILES_STATEMENT = 
			QueryConstruct.insert(
					QueryConstruct.into(SourcesSchemaV3.storageView.getName()),
					QueryConstruct.columns(
							SourcesSchemaV3.fileNameName,
							SourcesSchemaV3.tagName,
							SourcesSchemaV3.storageData,
							SourcesSchemaV3.hashName,
							SourcesSchemaV3.flagsName),
					QueryConstruct.parameters(
							SourcesSchemaV3.fileNameName.getNamePlain(),
							SourcesSchemaV3.tagName.getNamePlain(),
							SourcesSchemaV3.storageData.getNamePlain(),
							SourcesSchemaV3.hashName.getNamePlain(),
							SourcesSchemaV3.flagsName.getNamePlain()));

}
