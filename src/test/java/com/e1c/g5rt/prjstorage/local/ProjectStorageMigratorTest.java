/*
 * Checks ProjectStorageMigrator against fresh in-memory databases. createStorage must leave a
 * storage reporting version 2001 with one version row, and must refuse to run over it again.
 * detectVersion must give 0 without a version table and throw on an empty one. convertStorage must
 * bring first- and second-schema storages to 2001, giving hashes to old rows or keeping the ones
 * stored, and must refuse a storage already current. Older storages are built table by table
 * through TestDatabase, with rows inserted as an older program would have left them.
 */
package com.e1c.g5rt.prjstorage.local;

import static com.e1c.g5rt.prjstorage.local.TestDatabase.CONNECTIONS;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.DATA_LAYER;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.bytes;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.file;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileDescriptor;
import com.e1c.g5.runtime.core.designtime.espi.SourceFiles;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesSnapshot;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV1;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV2;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class ProjectStorageMigratorTest {

	/**
	 * JUnit makes a new test instance per method, so each test gets its own database.
	 */
	private final TestDatabase db = new TestDatabase();

	private int detectVersion() {
		return ProjectStorageMigrator.detectVersion(DATA_LAYER, CONNECTIONS, db.info);
	}

	private void convert() {
		ProjectStorageMigrator.convertStorage(DATA_LAYER, CONNECTIONS, db.info);
	}

	@Test
	void createdStorageIsCurrentWithOneVersionRow() throws Exception {
		ProjectStorageMigrator.createStorage(DATA_LAYER, db.info);

		// createStorage stamps 2001, and exactly one row goes into the version table.
		assertEquals(2001, detectVersion());
		assertEquals(1, db.column("SELECT version FROM cfg_storage_version").size());
	}

	@Test
	void storageWithoutVersionTableIsVersionNone() {
		// The first schema's tables have no cfg_storage_version table, and that absence is what
		// gives version 0.
		db.createTables(SourcesSchemaV1.allViews);

		assertEquals(0, detectVersion());
	}

	@Test
	void emptyVersionTableIsRefused() {
		// The second schema's tables include the version table, but no row is put in it.
		db.createTables(SourcesSchemaV2.allViews);

		assertEquals("Incorrect metadata storage format",
				assertThrows(LocalProjectStorageException.class, this::detectVersion).getMessage());
	}

	@Test
	void creatingOverAnExistingStorageFails() {
		ProjectStorageMigrator.createStorage(DATA_LAYER, db.info);

		assertThrows(LocalProjectStorageException.class, () -> ProjectStorageMigrator.createStorage(DATA_LAYER, db.info));
	}

	/**
	 * A first-schema storage gets hashes for its rows with data, the same that createSnapshot writes
	 * for that content; a row without data gets none.
	 */
	@Test
	void convertsStorageWithoutVersionTable() throws Exception {
		db.createTables(SourcesSchemaV1.allViews);
		// Registers the snapshot "old" so that the storage can load it by tag after conversion.
		db.insert("SourcesVersions", List.of(SourcesSchemaV1.versionIdName, SourcesSchemaV1.versionData), "old", ";;old");
		List<ShortName> columns =
				List.of(SourcesSchemaV1.tagName, SourcesSchemaV1.fileNameName, SourcesSchemaV1.storageData);
		db.insert("SourcesStorage", columns, "old", "src/a.bsl", bytes("alpha"));
		db.insert("SourcesStorage", columns, "old", "src/b.bsl", bytes("beta"));
		// A row with null data, the way a deletion is stored; it must get no hash and must not be
		// read back as a file.
		db.insert("SourcesStorage", columns, "old", "src/gone.bsl", null);

		convert();

		assertEquals(2001, detectVersion());
		// All three rows get flags 0, the null-data one included; the compression test shows 0 as
		// the value of rows kept without gzip.
		assertEquals(3L, db.column("SELECT COUNT(*) FROM SourcesStorage WHERE flags = 0").get(0));
		assertNull(db.column("SELECT hash FROM SourcesStorage WHERE filename = 'src/gone.bsl'").get(0));

		SourceFilesSnapshotStorage storage = db.newStorage();
		SourceFilesSnapshot old = storage.getSnapshot("old");
		assertEquals(Map.of("src/a.bsl", "alpha", "src/b.bsl", "beta"), TestDatabase.texts(storage.getSourceFiles(old)));
		// The copy has the same content as src/a.bsl, so equal hashes show that conversion hashes
		// old rows the way createSnapshot hashes new files.
		SourceFilesSnapshot copy = storage.createSnapshot(old, List.of(file("src/copy.bsl", "alpha")), Set.of());
		Map<?, ? extends SourceFile> descriptors = storage.getSourceDescriptors(copy);
		assertEquals(hash(descriptors, "src/copy.bsl"), hash(descriptors, "src/a.bsl"));
	}

	/**
	 * The descriptor map is keyed by SourcePath, so the string is turned into one before the
	 * lookup.
	 */
	private static Object hash(Map<?, ? extends SourceFile> descriptors,
			String path) {
		return ((SourceFileDescriptor)descriptors.get(SourceFiles.of(path))).getHash();
	}

	/**
	 * A second-schema storage keeps the hashes it has, whichever of its versions it is stamped with.
	 */
	@ParameterizedTest
	@ValueSource(ints = {1, 2})
	void convertsVersionedStorageKeepingItsHashes(int version) throws Exception {
		db.createTables(SourcesSchemaV2.allViews);
		db.insert("cfg_storage_version", List.of(SourcesSchemaV2.versionName), version);
		// The stored hash is not the hash of "alpha", so finding it unchanged after conversion
		// shows that an existing hash is kept rather than computed again.
		db.insert("SourcesStorage", List.of(SourcesSchemaV2.tagName, SourcesSchemaV2.fileNameName,
				SourcesSchemaV2.storageData, SourcesSchemaV2.hashName), "old", "a.bsl", bytes("alpha"), bytes("stored"));

		convert();

		assertEquals(2001, detectVersion());
		// The values are compared as arrays because H2 gives a binary column back as a byte[]
		// through getObject.
		assertArrayEquals(bytes("stored").asUnsafeByteArray(), (byte[])db.column("SELECT hash FROM SourcesStorage").get(0));
		// The one row gets flags 0, as in the first-schema conversion.
		assertEquals(1L, db.column("SELECT COUNT(*) FROM SourcesStorage WHERE flags = 0").get(0));
	}

	@Test
	void convertingCurrentStorageFails() {
		ProjectStorageMigrator.createStorage(DATA_LAYER, db.info);

		// convertStorage throws on a storage that is already at version 2001.
		assertThrows(LocalProjectStorageException.class, this::convert);
	}
}
