/*
 * Reads a snapshot's files page by page as hashed entries, over the second storage schema, merging
 * rows from the snapshot and its ancestors. readFiles fetches data and hash, and readHashes
 * fetches hashes only. Both delegate to readEntries, which keeps one open row set across calls.
 * The query is chosen by whichever method is called first, and later calls continue that same row
 * set. The paging and ancestor logic match the plain file fetcher, but no paths are dropped apart
 * from the prefix filter.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import com.e1c.g5.runtime.core.designtime.espi.HashedSourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFile;
import com.e1c.g5.runtime.core.designtime.espi.SourceFiles;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesReader;
import com.e1c.g5.treesql.ast.expressions.IExpression;
import com.e1c.g5.treesql.ast.statements.SelectStatement;
import com.e1c.g5.treesql.dsl.Expressions;
import com.e1c.g5.treesql.dsl.QueryConstruct;
import com.e1c.g5.treesql.dsl.RowsSourcePlaceHolder;
import com.e1c.g5.treesql.dsl.SelectList;
import com.e1c.g5.treesql.dsl.ViewWithoutAlias;
import com.e1c.g5.treesql.execution.ITreeSqlConnection;
import com.e1c.g5.treesql.execution.ITreeSqlRow;
import com.e1c.g5.treesql.execution.ITreeSqlRowSet;
import com.e1c.g5rt.bytes.ByteString;
import com.e1c.g5rt.prjstorage.local.SourceFilesSnapshotStorage;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Постраничное чтение исходных файлов с хешами или только хешей файлов снимка с учетом его предков.
 */
public final class SourceFileHashFetcher implements SourceFilesReader {

	/**
	 * Column aliases shared by both query builders and readEntries; a row is read by these names,
	 * so the two sides must match.
	 */
	private static final String HASH_COLUMN = "fileHash"; //$NON-NLS-1$
	private static final String NAME_COLUMN = "fileName"; //$NON-NLS-1$
	private static final String DATA_COLUMN = "fileData"; //$NON-NLS-1$
	private static final String TAG_COLUMN = "tag"; //$NON-NLS-1$
	
	private final ITreeSqlConnection connection;
	private final String pathPrefix;

	/**
	 * Tags nearest first, from this snapshot back to the root, with the empty snapshot excluded.
	 */
	private final List<String> tags;
	
	/**
	 * Cursor state kept between calls; currentRow is the next unconsumed row, or null when the
	 * rows are exhausted.
	 */
	private ITreeSqlRowSet rowSet; 
	private Iterator<ITreeSqlRow> rowIterator;
	private ITreeSqlRow currentRow;
	
	/**
	 * Конструктор
	 * 
	 * @param snapshot текущий снимок исходных файлов
	 * @param pathPrefix фильтр по путям файлов
	 * @param connection соединение с TreeSQL
	 */
	public SourceFileHashFetcher(LocalStorageSourceFilesSnapshot snapshot, ITreeSqlConnection connection, String pathPrefix) {
		this.connection = connection;
		this.pathPrefix = pathPrefix;
		this.tags = StreamSupport.stream(snapshot.getAncestors()) // Get snapshot hierarchy
				.filter(ancestor -> !ancestor.equals(SourceFilesSnapshotStorage.EMPTY_SNAPSHOT)) // Exclude empty snapshot
				.map(ancestor -> ((LocalStorageSourceFilesSnapshot)ancestor).getTagValue()) // Convert snapshot to tag value
				.collect(Collectors.toList());
	}

	@Override
	public Collection<? extends SourceFile> readFiles(int maxFiles) {
		return readEntries(maxFiles, true);
	}

	/**
	 * Чтение хешей файлов
	 * 
	 * @param maxFiles максимальное кол-во файлов, хеш которых нужно вернуть (файлов может быть больше, если у них разные версии)
	 * @return коллекция файлов с хешами
	 */
	public Collection<HashedSourceFile> readHashes(int maxFiles) {
		return readEntries(maxFiles, false);
	}

	/**
	 * The readFiles flag picks the query only on the first call; after that it only decides which
	 * columns are read from each row.
	 */
	private Collection<HashedSourceFile> readEntries(int maxFiles, boolean readFiles) {
		// Не позволит выполнить запрос с пустым условием TAG IN
		if (tags.isEmpty()) {
			return Collections.emptyList();
		}
		if (rowSet == null) {
			// The query with data selects four columns, the hash query three; it runs once and the
			// row set stays open until close.
			rowSet = connection.executeQuery(readFiles ? buildFilesQuery() : buildHashesQuery());
			rowIterator = rowSet.iterator();
			if (!rowIterator.hasNext()) {
				// currentRow stays null, so every later call also returns an empty list.
				return Collections.emptyList();
			}
			currentRow = rowIterator.next();
		}
		
		var result = new SourceFileIndex<HashedSourceFile>();
		// Starting from an empty name makes the first row always count as new; with maxFiles 0
		// nothing is consumed.
		String currentFile = ""; //$NON-NLS-1$
		while (currentRow != null) {
			String name = currentRow.getString(NAME_COLUMN);
			// The name is read before the limit check, so the remaining columns of a row left for
			// the next page are not read yet. The limit is tested only when the name changes, so
			// every version of one path stays in one page.
			if (result.getFiles().size() >= maxFiles && !currentFile.equals(name)) {
				break;
			}
			String tag = currentRow.getString(TAG_COLUMN);
			// The hash is read in both modes and may be null.
			ByteString hash = currentRow.getBytesOrNull(HASH_COLUMN);
			SourceFileRef<HashedSourceFile> file;
			if (readFiles) {
				ByteString data = currentRow.getBytesOrNull(DATA_COLUMN);
				// A row without data becomes a path-only entry even if it has a hash; otherwise
				// the hash is passed along as stored.
				file = data != null ? createEntryWithData(name, data, hash) : createMissingEntry(name);
			} else {
				// In hash-only mode a null hash gives a path-only entry.
				file = hash != null ? createEntry(name, hash) : createMissingEntry(name);
			}
			// The tag's position in the list records which snapshot in the chain this row belongs
			// to.
			result.addFile(file, tags.indexOf(tag));
			currentFile = name;
			if (rowIterator.hasNext()) {
				currentRow = rowIterator.next();
			} else {
				currentRow = null;
			}
		}

		// Unlike the plain file fetcher, no paths under "Std" are removed here.
		return result.getFiles();
	}
	
	private static SourceFileRef<HashedSourceFile> createEntryWithData(String name, ByteString data, ByteString hash) {
		return new SourceFileRef<>(HashedSourceFile.withData(name, data, hash));
	}

	private static SourceFileRef<HashedSourceFile> createEntry(String name, ByteString hash) {
		return new SourceFileRef<>(HashedSourceFile.withHash(name, hash));
	}

	private static SourceFileRef<HashedSourceFile> createMissingEntry(String name) {
		return new SourceFileRef<>(SourceFiles.of(name));
	}

	@Override
	public void close() {
		// A closed connection makes close a no-op, so calling it twice is harmless.
		if (connection.isClosed()) {
			return;
		}
		if (rowSet != null) {
			rowSet.close();
		}
		connection.close();
	}

	/**
	 * Filters by tag IN (all tags), plus fileName LIKE prefix + "/%" when a prefix is set, and
	 * orders by file name so the rows of one path are adjacent.
	 */
	private SelectStatement buildFilesQuery() {
		List<IExpression> tagExpressions = StreamSupport.stream(tags)
				.map(t -> Expressions.constant(t)).collect(Collectors.toList());
		
		IExpression tagCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.tagName).in(tagExpressions);
		
		if (!pathPrefix.isEmpty()) {
			IExpression pathCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.fileNameName)
					.like(pathPrefix + '/' + "%"); //$NON-NLS-1$
			tagCondition = tagCondition.and(pathCondition);
		}
		
		return QueryConstruct.selectQuery(
				SelectList.select(RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.tagName).as(TAG_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.fileNameName).as(NAME_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.storageData).as(DATA_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.hashName).as(HASH_COLUMN)),
				 QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV2.storageView.getName()).as(
				    RowsSourcePlaceHolder.t1())),
				QueryConstruct.where(tagCondition))
					.orderBy(QueryConstruct.field(SourcesSchemaV2.fileNameName));
		
	}

	/**
	 * Same filter and order as the query with data, but without the data column, so only names,
	 * tags and hashes are transferred.
	 */
	private SelectStatement buildHashesQuery() {
		List<IExpression> tagExpressions = StreamSupport.stream(tags)
				.map(t -> Expressions.constant(t)).collect(Collectors.toList());
		
		IExpression tagCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.tagName).in(tagExpressions);
		
		if (!pathPrefix.isEmpty()) {
			IExpression pathCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.fileNameName)
					.like(pathPrefix + '/' + "%"); //$NON-NLS-1$
			tagCondition = tagCondition.and(pathCondition);
		}
		
		return QueryConstruct.selectQuery(
				SelectList.select(RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.tagName).as(TAG_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.fileNameName).as(NAME_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV2.hashName).as(HASH_COLUMN)),
				 QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV2.storageView.getName()).as(
				    RowsSourcePlaceHolder.t1())),
				QueryConstruct.where(tagCondition))
					.orderBy(QueryConstruct.field(SourcesSchemaV2.fileNameName));
		
	}
}
