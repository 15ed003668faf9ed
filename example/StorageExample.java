/*
 * Runs the storage from a host's side against an H2 file database kept in the folder given by the
 * first argument, or in storage-example under the working directory. It creates the storage when
 * the database reports version 0, then writes a first snapshot of three files and a second
 * snapshot built on it. It then prints each snapshot's files, the files under src, the second
 * snapshot's hashes, the second snapshot read one path per cursor page, and that snapshot again as
 * loaded by tag through a fresh storage object.
 */
import com.e1c.g5.datalayer.JdbcDataLayer;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFileDescriptor;
import com.e1c.g5.runtime.core.designtime.espi.SourceFiles;
import com.e1c.g5.runtime.core.designtime.espi.SourcePath;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesReader;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesSnapshot;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.datalayer.database.JdbcConnectionInfo;
import com.e1c.g5rt.datalayer.database.JdbcConnectionsManager;
import com.e1c.g5rt.prjstorage.local.ProjectStorageMigrator;
import com.e1c.g5rt.prjstorage.local.SourceFilesSnapshotStorage;
import com.google.common.io.BaseEncoding;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Does a host's part: opens an H2 database in the folder given, creates the storage there or uses the
 * one it finds, stores two snapshots and prints what the storage gives back.
 */
public final class StorageExample {

	public static void main(String[] args) {
		String folder = Path.of(args.length > 0 ? args[0] : "storage-example").toAbsolutePath().toString();
		JdbcDataLayer dataLayer = new JdbcDataLayer();
		JdbcConnectionInfo info = new JdbcConnectionInfo("jdbc:h2:file:" + folder + "/sources");
		JdbcConnectionsManager connections = new JdbcConnectionsManager();

		// The tests report 0 for a database without the version table, so a new folder gets a
		// storage on the first run, and later runs with the same folder use the one found.
		if (ProjectStorageMigrator.detectVersion(dataLayer, connections, info) == 0) {
			ProjectStorageMigrator.createStorage(dataLayer, info);
			System.out.println("Created a storage in " + folder);
		}
		// A storage that createStorage just made prints 2001 here, the version the migrator tests
		// expect of it.
		System.out.println("Storage version: " + ProjectStorageMigrator.detectVersion(dataLayer, connections, info));

		SourceFilesSnapshotStorage storage = new SourceFilesSnapshotStorage(dataLayer, info, connections);
		// Main.xbsl holds 8 bytes times 300 = 2400, over the 1024 above which the tests show xbsl
		// files stored gzipped; the sizes printed below are of the data read back, so it still
		// shows 2400.
		SourceFilesSnapshot first = storage.createSnapshot(null, List.of(file("src/Main.xbsl", "// main\n".repeat(300)),
				file("src/Util.xbsl", "// util\n"), file("config/app.yaml", "name: example\n")), Set.of());
		// Based on the first snapshot, this one replaces src/Util.xbsl, now 17 bytes instead of 8,
		// and deletes config/app.yaml, which the second snapshot no longer lists while the first
		// still does.
		SourceFilesSnapshot second = storage.createSnapshot(first, List.of(file("src/Util.xbsl", "// util, changed\n")),
				List.of(SourceFiles.of("config/app.yaml")));

		print("Files of the first snapshot " + first.getTag(), storage.getSourceFiles(first));
		print("Files of the second snapshot " + second.getTag(), storage.getSourceFiles(second));
		print("Files under src in the second snapshot", storage.getSourceFilesForFile(SourceFiles.of("src"), second));
		System.out.println("Descriptors of the second snapshot:");
		// Descriptors carry a hash but no data, so the hash bytes are printed as lowercase hex
		// instead of a size; the cast is needed because the map's values are typed as SourceFile.
		sorted(storage.getSourceDescriptors(second)).forEach((path, file) -> System.out.println("  " + path + " "
				+ BaseEncoding.base16().lowerCase().encode(((SourceFileDescriptor)file).getHash().asUnsafeByteArray())));
		try (SourceFilesReader cursor = storage.openSourceCursor(second)) {
			Collection<? extends SourceFile> page = cursor.readFiles(1);
			// The tests show a page ends only at a path boundary, so each page of size 1 holds one
			// path; an empty page means the cursor is done, and try-with-resources closes it.
			for (int number = 1; !page.isEmpty(); number++, page = cursor.readFiles(1)) {
				System.out.println("Cursor page " + number + ": " + page.iterator().next().getPath());
			}
		}
		// A second storage object on the same connection info finds the second snapshot by its tag
		// alone.
		SourceFilesSnapshotStorage reopened = new SourceFilesSnapshotStorage(dataLayer, info, connections);
		print("The second snapshot loaded by name in a new storage", reopened.getSourceFiles(reopened.getSnapshot(second.getTag())));
	}

	/**
	 * Builds a source file at the given path whose content is the text encoded as UTF-8.
	 */
	private static SourceFile file(String path, String text) {
		ByteString.Output data = ByteString.newOutput(text.length());
		data.writeBytes(text.getBytes(StandardCharsets.UTF_8));
		return SourceFile.fromByteString(path, data.toByteString());
	}

	private static Map<String, SourceFile> sorted(Map<SourcePath, ? extends SourceFile> files) {
		// Keying a TreeMap by the path's string gives the printout a fixed alphabetical order,
		// whatever order the storage's map has.
		Map<String, SourceFile> sorted = new TreeMap<>();
		files.forEach((path, file) -> sorted.put(path.toString(), file));
		return sorted;
	}

	private static void print(String title, Map<SourcePath, ? extends SourceFile> files) {
		System.out.println(title + ":");
		// The size is that of the data each file gives back, whether or not the storage keeps it
		// gzipped.
		sorted(files).forEach((path, file) -> System.out.println("  " + path + " " + file.getData().size() + " bytes"));
	}
}
