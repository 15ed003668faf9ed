/*
 * Exercises SourceFilesSnapshotStorage as chains of snapshot generations on fresh in-memory
 * databases. A snapshot reads its own rows over those of its ancestors, a deletion row hides an
 * older file, and a branch reads its own chain over its dependencies. Further tests check the
 * argument checks, the rollback of a failed snapshot, which files are gzipped, reading one folder,
 * descriptors that carry hashes only, cursor paging, reading older-schema storages without
 * conversion, and loading snapshots by tag through a second storage object.
 */
package com.e1c.g5rt.prjstorage.local;

import static com.e1c.g5rt.prjstorage.local.TestDatabase.bytes;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.file;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.text;
import static com.e1c.g5rt.prjstorage.local.TestDatabase.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileDescriptor;
import com.e1c.g5.runtime.core.designtime.espi.SourceFiles;
import com.e1c.g5.runtime.core.designtime.espi.SourceHasher;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesReader;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesSnapshot;
import com.e1c.g5rt.prjstorage.local.internal.LocalStorageSourceFilesSnapshot;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV1;
import com.e1c.g5rt.prjstorage.local.internal.SourcesSchemaV2;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

class SourceFilesSnapshotStorageTest {

	/**
	 * JUnit makes a new instance per test method, so no test sees another's rows.
	 */
	private final TestDatabase db = new TestDatabase();

	/**
	 * The schema must exist before a storage object reads from it, and createStorage throws if run
	 * twice on one database, so each test calls this once.
	 */
	private SourceFilesSnapshotStorage createStorage() {
		ProjectStorageMigrator.createStorage(TestDatabase.DATA_LAYER, db.info);
		return db.newStorage();
	}

	/**
	 * A first snapshot of a, b and c; a second that changes a and deletes b.
	 */
	private static List<SourceFilesSnapshot> twoSnapshots(SourceFilesSnapshotStorage storage) {
		// A null parent starts a new chain; the empty set deletes nothing.
		SourceFilesSnapshot first = storage.createSnapshot(null,
				List.of(file("src/a.bsl", "a1"), file("src/b.bsl", "b1"), file("src/c.bsl", "c1")), Set.of());
		// The second snapshot passes only a's new content and b's deletion; c reaches it through
		// its parent.
		SourceFilesSnapshot second = storage.createSnapshot(first, List.of(file("src/a.bsl", "a2")),
				List.of(SourceFiles.of("src/b.bsl")));
		return List.of(first, second);
	}

	@Test
	void readsWhatASnapshotStored() {
		SourceFilesSnapshotStorage storage = createStorage();

		SourceFilesSnapshot snapshot = storage.createSnapshot(null, List.of(file("src/a.bsl", "alpha")), Set.of());

		assertEquals(Map.of("src/a.bsl", "alpha"), texts(storage.getSourceFiles(snapshot)));
	}

	@Test
	void newestGenerationWinsAndDeletionHidesOlderOnes() throws Exception {
		SourceFilesSnapshotStorage storage = createStorage();
		List<SourceFilesSnapshot> snapshots = twoSnapshots(storage);

		// The newer a2 wins and b is hidden, while the first snapshot still reads all three of its
		// own files.
		assertEquals(Map.of("src/a.bsl", "a2", "src/c.bsl", "c1"), texts(storage.getSourceFiles(snapshots.get(1))));
		assertEquals(Map.of("src/a.bsl", "a1", "src/b.bsl", "b1", "src/c.bsl", "c1"),
				texts(storage.getSourceFiles(snapshots.get(0))));
		// A deletion is a row under the second snapshot's tag with both data and hash null.
		String deleted = "SELECT %s FROM SourcesStorage WHERE filename = 'src/b.bsl' AND tag = '"
				+ snapshots.get(1).getTag() + "'";
		assertNull(db.column(String.format(deleted, "data")).get(0));
		assertNull(db.column(String.format(deleted, "hash")).get(0));
	}

	@Test
	void branchReadsItsOwnChainOverItsDependencies() {
		SourceFilesSnapshotStorage storage = createStorage();
		SourceFilesSnapshot own = storage.createSnapshot(null, List.of(file("a", "own"), file("x", "own")), Set.of());
		SourceFilesSnapshot dependency = storage.createSnapshot(null, List.of(file("a", "dep"), file("y", "dep")), Set.of());

		// branch is declared on the implementation class, hence the cast. Where paths collide,
		// own's files win, so a reads "own"; y comes only from the dependency.
		SourceFilesSnapshot branch = ((LocalStorageSourceFilesSnapshot)own).branch(List.of(dependency));

		assertEquals(Map.of("a", "own", "x", "own", "y", "dep"), texts(storage.getSourceFiles(branch)));
	}

	@Test
	void nullFileListsAreRefused() {
		SourceFilesSnapshotStorage storage = createStorage();

		// A null list in either position is refused, while empty lists are accepted.
		assertThrows(IllegalArgumentException.class, () -> storage.createSnapshot(null, null, Set.of()));
		assertThrows(IllegalArgumentException.class, () -> storage.createSnapshot(null, List.of(), null));
	}

	/**
	 * A file row that the database refuses takes the snapshot's version row with it.
	 */
	@Test
	void failedSnapshotLeavesNothingStored() throws Exception {
		SourceFilesSnapshotStorage storage = createStorage();

		// The database refuses the row for the 305-character path; the counts below show that the
		// a.bsl row and the snapshot's version row were not kept either.
		assertThrows(RuntimeException.class, () -> storage.createSnapshot(null,
				List.of(file("a.bsl", "a"), file("long/" + "x".repeat(300), "x")), Set.of()));

		assertEquals(List.of(0L, 0L), List.of(db.column("SELECT COUNT(*) FROM SourcesVersions").get(0),
				db.column("SELECT COUNT(*) FROM SourcesStorage").get(0)));
	}

	/**
	 * Only xbsl, yaml and svg files over 1024 bytes are stored gzipped, and all read back as given.
	 */
	@Test
	void compressesLargeTextFilesOnly() throws Exception {
		SourceFilesSnapshotStorage storage = createStorage();
		// Worked cases: big.xbsl at 1025 bytes and big.svg at 3000 are gzipped; big.bsl at 2000 is
		// not, bsl not being a compressed type; edge.yaml at exactly 1024 is not, since the size
		// must be over 1024. The TreeMap gives the added files a fixed order.
		Map<String, String> files = new TreeMap<>(Map.of("big.xbsl", "x".repeat(1025), "big.bsl", "b".repeat(2000),
				"edge.yaml", "y".repeat(1024), "big.svg", "s".repeat(3000)));
		List<SourceFile> added = new ArrayList<>();
		files.forEach((path, content) -> added.add(file(path, content)));

		SourceFilesSnapshot snapshot = storage.createSnapshot(null, added, Set.of());

		// flags = 1 marks a gzipped row.
		assertEquals(List.of("big.svg", "big.xbsl"),
				db.column("SELECT filename FROM SourcesStorage WHERE flags = 1 ORDER BY filename"));
		// Every file, gzipped or not, reads back with its original text.
		assertEquals(files, texts(storage.getSourceFiles(snapshot)));
	}

	@Test
	void readsOnlyTheFilesUnderAFolder() {
		SourceFilesSnapshotStorage storage = createStorage();
		// The file named src itself is left out, and so is srcx/c.bsl, which only shares the
		// prefix; only paths below src/ count, at any depth.
		SourceFilesSnapshot snapshot = storage.createSnapshot(null,
				List.of(file("src", "f"), file("src/a.bsl", "a"), file("src/sub/b.bsl", "b"), file("srcx/c.bsl", "c")),
				Set.of());

		assertEquals(Map.of("src/a.bsl", "a", "src/sub/b.bsl", "b"),
				texts(storage.getSourceFilesForFile(SourceFiles.of("src"), snapshot)));
	}

	@Test
	void descriptorsCarryHashesWithoutData() {
		SourceFilesSnapshotStorage storage = createStorage();
		SourceFilesSnapshot snapshot = twoSnapshots(storage).get(1);

		Map<String, SourceFileDescriptor> descriptors = new TreeMap<>();
		// Keys are turned into strings so the key set compares with plain names; the deleted b is
		// absent.
		storage.getSourceDescriptors(snapshot).forEach((path, file) -> descriptors.put(path.toString(), (SourceFileDescriptor)file));

		assertEquals(Set.of("src/a.bsl", "src/c.bsl"), descriptors.keySet());
		SourceFileDescriptor a = descriptors.get("src/a.bsl");
		// A descriptor has no data, only the hash that SourceHasher gives for the same path and
		// content.
		assertNull(a.getData());
		assertEquals(SourceHasher.INSTANCE.hash(file("src/a.bsl", "a2")).getHash(), a.getHash());
	}

	/**
	 * Reads pages until an empty one and keeps that empty page as the last element, so tests see
	 * where the read ended. Names are sorted within each page because the order inside a page is
	 * not asserted, and close is called twice to show that a second close does not throw.
	 */
	private static List<List<String>> readPages(SourceFilesReader cursor, int pageSize) {
		List<List<String>> pages = new ArrayList<>();
		Collection<? extends SourceFile> page;
		do {
			page = cursor.readFiles(pageSize);
			List<String> names = new ArrayList<>();
			page.forEach(file -> names.add(file.getPath() + "=" + text(file.getData())));
			names.sort(null);
			pages.add(names);
		} while (!page.isEmpty());
		cursor.close();
		cursor.close();
		return pages;
	}

	/**
	 * A page ends at a path boundary only, so both generations of a path land on one page.
	 */
	@Test
	void cursorPagesKeepThePathsRowsTogether() {
		// Builds three generations: a1, b1 and c1; then a2 with b deleted; then c2 and d.
		SourceFilesSnapshotStorage storage = createStorage();
		SourceFilesSnapshot first = twoSnapshots(storage).get(1);
		SourceFilesSnapshot second = storage.createSnapshot(first, List.of(file("src/c.bsl", "c2"), file("src/d.bsl", "d")),
				Set.of());

		// With page size 1, each page holds one path. a has rows a1 and a2, and c has c1 and c2,
		// yet each lands on a single page with the newest text. The deleted b gives no page, and
		// the empty page ends the read.
		assertEquals(List.of(List.of("src/a.bsl=a2"), List.of("src/c.bsl=c2"), List.of("src/d.bsl=d"), List.of()),
				readPages(storage.openSourceCursor(second), 1));
	}

	@Test
	void cursorRefusesAnotherSnapshotClass() {
		SourceFilesSnapshotStorage storage = createStorage();

		// The lambda is a snapshot of another class that returns "other" as its tag, and the
		// storage refuses it with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> storage.openSourceCursor(() -> "other"));
	}

	/**
	 * An older storage with a snapshot "old" of Std/lib.bsl, src/a.bsl and src/b.bsl.
	 */
	private void createOldStorage(List<ITableView> views, List<ShortName> columns, Object... extraValues) {
		// Each of the three rows is tag, path and content, followed by extraValues, which the
		// second-schema test uses for its hash column.
		db.createTables(views);
		db.insert("SourcesVersions", List.of(SourcesSchemaV1.versionIdName, SourcesSchemaV1.versionData), "old", ";;old");
		for (String path : List.of("Std/lib.bsl", "src/a.bsl", "src/b.bsl")) {
			List<Object> values = new ArrayList<>(List.of("old", path, bytes(path + " text")));
			values.addAll(List.of(extraValues));
			db.insert("SourcesStorage", columns, values.toArray());
		}
	}

	@Test
	void cursorReadsStorageWithoutVersionTableLeavingOutStd() {
		// Read through the cursor without conversion, a first-schema storage leaves out the
		// Std/lib.bsl row, so page size 10 gives one page of two files and then the empty page.
		createOldStorage(SourcesSchemaV1.allViews,
				List.of(SourcesSchemaV1.tagName, SourcesSchemaV1.fileNameName, SourcesSchemaV1.storageData));
		SourceFilesSnapshotStorage storage = db.newStorage();

		assertEquals(List.of(List.of("src/a.bsl=src/a.bsl text", "src/b.bsl=src/b.bsl text"), List.of()),
				readPages(storage.openSourceCursor(storage.getSnapshot("old")), 10));
	}

	@Test
	void cursorReadsVersionTwoStorage() {
		// A second-schema storage stamped version 2 gives Std/lib.bsl too: page size 2 gives
		// Std/lib.bsl and src/a.bsl, then src/b.bsl, then the empty page.
		createOldStorage(SourcesSchemaV2.allViews, List.of(SourcesSchemaV2.tagName, SourcesSchemaV2.fileNameName,
				SourcesSchemaV2.storageData, SourcesSchemaV2.hashName), bytes("hash"));
		db.insert("cfg_storage_version", List.of(SourcesSchemaV2.versionName), 2);
		SourceFilesSnapshotStorage storage = db.newStorage();

		assertEquals(List.of(List.of("Std/lib.bsl=Std/lib.bsl text", "src/a.bsl=src/a.bsl text"),
				List.of("src/b.bsl=src/b.bsl text"), List.of()),
				readPages(storage.openSourceCursor(storage.getSnapshot("old")), 2));
	}

	@Test
	void anotherStorageLoadsStoredSnapshotsByName() {
		List<SourceFilesSnapshot> snapshots = twoSnapshots(createStorage());
		// A second storage object over the same database finds, by tag, the snapshots the first
		// one wrote.
		SourceFilesSnapshotStorage storage = db.newStorage();

		SourceFilesSnapshot loaded = storage.getSnapshot(snapshots.get(1).getTag());

		assertEquals(snapshots.get(1), loaded);
		assertEquals(Map.of("src/a.bsl", "a2", "src/c.bsl", "c1"), texts(storage.getSourceFiles(loaded)));
		// getSnapshots answers in the order of the tags asked for. "empty_src" gives
		// EMPTY_SNAPSHOT, the very same instance, as getSnapshot also shows, and an unknown tag is
		// refused.
		assertEquals(List.of(snapshots.get(0), SourceFilesSnapshotStorage.EMPTY_SNAPSHOT),
				db.newStorage().getSnapshots(List.of(snapshots.get(0).getTag(), "empty_src")));
		assertSame(SourceFilesSnapshotStorage.EMPTY_SNAPSHOT, storage.getSnapshot("empty_src"));
		assertThrows(IllegalArgumentException.class, () -> storage.getSnapshot("unknown"));
	}
}
