/*
 * Reads a snapshot's files page by page as hashed entries over the third storage schema, merging
 * rows from the snapshot and its ancestors. The paging and query choice work as in the hash
 * fetcher. One open row set is shared by readFiles and readHashes, and the first call picks the
 * query. This version also selects a flags column. When reading data, a row whose flags value
 * equals SourceFilesSnapshotStorage.ONE has its data decompressed before the entry is built. The
 * hash-only query does not read flags, and hashes are always returned as stored.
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

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import java8.util.stream.Collectors;
import java8.util.stream.StreamSupport;

/**
 * Постраничное чтение исходных файлов с хешами или только хешей файлов снимка с учетом его предков.
 * Данные файла, помеченные флагом, распаковываются при чтении.
 */
public final class SourceFileVersionFetcher implements SourceFilesReader {

	/**
	 * Column aliases used both in the query builders and when reading rows; the flags column takes
	 * its alias from the schema name instead.
	 */
	private static final String HASH_COLUMN = "fileHash"; //$NON-NLS-1$
	private static final String NAME_COLUMN = "fileName"; //$NON-NLS-1$
	private static final String DATA_COLUMN = "fileData"; //$NON-NLS-1$
	private static final String TAG_COLUMN = "tag"; //$NON-NLS-1$
	
	private final ITreeSqlConnection connection;
	private final String pathPrefix;

	/**
	 * Tags nearest first from this snapshot back to the root; the empty snapshot is excluded so it
	 * never appears in the query.
	 */
	private final List<String> tags;
	
	/**
	 * Cursor kept between calls; currentRow is the next row to consume, or null at the end.
	 */
	private ITreeSqlRowSet rowSet; 
	private Iterator<ITreeSqlRow> rowIterator;
	private ITreeSqlRow currentRow;
	
	/**
	 * Конструктор
	 * 
	 * @param snapshot текущий снимок исходных файлов
	 * @param pathPrefix фильтр по путям файлов
	 * @param connection соединение c TreeSQL
	 */
	public SourceFileVersionFetcher(LocalStorageSourceFilesSnapshot snapshot, ITreeSqlConnection connection, String pathPrefix) {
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

	private Collection<HashedSourceFile> readEntries(int maxFiles, boolean readFiles) {
		// Не позволит выполнить запрос с пустым условием TAG IN
		if (tags.isEmpty()) {
			return Collections.emptyList();
		}
		if (rowSet == null) {
			// The readFiles flag of the first call fixes the query for the life of the reader.
			rowSet = connection.executeQuery(readFiles ? buildFilesQuery() : buildHashesQuery());
			rowIterator = rowSet.iterator();
			if (!rowIterator.hasNext()) {
				// With no rows, currentRow stays null and every later call returns an empty list
				// too.
				return Collections.emptyList();
			}
			currentRow = rowIterator.next();
		}
		
		var result = new SourceFileIndex<HashedSourceFile>();
		// The empty start name makes the first row count as a new file; with maxFiles 0 the loop
		// stops before taking any row.
		String currentFile = ""; //$NON-NLS-1$
		while (currentRow != null) {
			String name = currentRow.getString(NAME_COLUMN);
			// The limit is tested only at a change of name, so all versions of one path from
			// different tags stay in the same page, and the first row of the next name is kept for
			// the following call.
			if (result.getFiles().size() >= maxFiles && !currentFile.equals(name)) {
				break;
			}
			String tag = currentRow.getString(TAG_COLUMN);
			// The hash is read in both modes and may be null.
			ByteString hash = currentRow.getBytesOrNull(HASH_COLUMN);
			SourceFileRef<HashedSourceFile> file;
			if (readFiles) {
				ByteString data = currentRow.getBytesOrNull(DATA_COLUMN);
				// The same getNamePlain alias is used when selecting the flags column, so the
				// lookup finds it.
				BigDecimal flags = currentRow.getNumberOrNull(SourcesSchemaV3.flagsName.getNamePlain());
				// compareTo, unlike BigDecimal.equals, ignores scale, so a flag stored as 1.0
				// matches as well as 1. A null flag or null data skips decompression.
				if (flags != null && SourceFilesSnapshotStorage.ONE.compareTo(flags) == 0 && data != null) {
					data = SourceFilesSnapshotStorage.decompress(data);
				}
				// Only the data is replaced by its decompressed form; the hash stays as stored.
				file = data != null ? createEntryWithData(name, data, hash) : createMissingEntry(name);
			} else {
				// Hash-only mode never looks at flags or data; a null hash gives a path-only
				// entry.
				file = hash != null ? createEntry(name, hash) : createMissingEntry(name);
			}
			// The tag's position, 0 for the snapshot itself, tells the index which snapshot in the
			// chain this row came from.
			result.addFile(file, tags.indexOf(tag));
			currentFile = name;
			if (rowIterator.hasNext()) {
				currentRow = rowIterator.next();
			} else {
				currentRow = null;
			}
		}
		
		// No "Std" filtering is applied, so every path matching the prefix is returned.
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
		// Returns early on a closed connection, so repeated close calls do nothing; the row set is
		// closed before the connection.
		if (connection.isClosed()) {
			return;
		}
		if (rowSet != null) {
			rowSet.close();
		}
		connection.close();
	}

	/**
	 * Selects tag, name, data, hash and flags, filtered by tag IN (all tags) and, when a prefix
	 * like "src" is set, by fileName LIKE "src/%". Ordering by name keeps each path's rows
	 * together for paging.
	 */
	private SelectStatement buildFilesQuery() {
		List<IExpression> tagExpressions = StreamSupport.stream(tags)
				.map(t -> Expressions.constant(t)).collect(Collectors.toList());
		
		IExpression tagCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.tagName).in(tagExpressions);
		
		if (!pathPrefix.isEmpty()) {
			IExpression pathCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.fileNameName)
					.like(pathPrefix + '/' + "%"); //$NON-NLS-1$
			tagCondition = tagCondition.and(pathCondition);
		}
		
		return QueryConstruct.selectQuery(
				SelectList.select(RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.tagName).as(TAG_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.fileNameName).as(NAME_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.storageData).as(DATA_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.hashName).as(HASH_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.flagsName)
		                  .as(SourcesSchemaV3.flagsName.getNamePlain())),
				 QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV3.storageView.getName()).as(
				    RowsSourcePlaceHolder.t1())),
				QueryConstruct.where(tagCondition))
					.orderBy(QueryConstruct.field(SourcesSchemaV3.fileNameName));
		
	}

	/**
	 * Same filter and order as the query with data, but without data or flags, so the rows carry
	 * only tag, name and hash.
	 */
	private SelectStatement buildHashesQuery() {
		List<IExpression> tagExpressions = StreamSupport.stream(tags)
				.map(t -> Expressions.constant(t)).collect(Collectors.toList());
		
		IExpression tagCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.tagName).in(tagExpressions);
		
		if (!pathPrefix.isEmpty()) {
			IExpression pathCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.fileNameName)
					.like(pathPrefix + '/' + "%"); //$NON-NLS-1$
			tagCondition = tagCondition.and(pathCondition);
		}
		
		return QueryConstruct.selectQuery(
				SelectList.select(RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.tagName).as(TAG_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.fileNameName).as(NAME_COLUMN),
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV3.hashName).as(HASH_COLUMN)),
				 QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV3.storageView.getName()).as(
				    RowsSourcePlaceHolder.t1())),
				QueryConstruct.where(tagCondition))
					.orderBy(QueryConstruct.field(SourcesSchemaV3.fileNameName));
		
	}
}
