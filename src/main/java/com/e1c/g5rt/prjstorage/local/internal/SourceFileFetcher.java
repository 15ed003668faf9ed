/*
 * Reads one snapshot's source files page by page from the TreeSQL storage view, gathering rows
 * from the snapshot and all of its ancestors. The constructor turns the ancestor chain into a list
 * of tags, nearest first. The first readFiles call runs a single query ordered by file name and
 * keeps the row set open. Each later call resumes from the row that was left unconsumed. Rows are
 * added to a SourceFileIndex together with their tag's position in the list, and paths under "Std"
 * are dropped from each page before it is returned. close releases the row set and the connection.
 */
package com.e1c.g5rt.prjstorage.local.internal;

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
 * Постраничное чтение исходных файлов снимка с учетом его предков.
 */
public final class SourceFileFetcher implements SourceFilesReader {
	
	private final ITreeSqlConnection connection;
	private final String pathPrefix;

	/**
	 * Tags ordered from this snapshot (index 0) back to the root; the position of a row's tag in
	 * this list is what readFiles passes to the index.
	 */
	private final List<String> tags;
	
	/**
	 * Cursor state shared by successive readFiles calls; currentRow holds the next row not yet
	 * consumed, or null once the rows are used up.
	 */
	private ITreeSqlRowSet rowSet; 
	private Iterator<ITreeSqlRow> rowIterator;
	private ITreeSqlRow currentRow;
	
	/**
	 * Конструктор с фильтрацией по пути
	 * 
	 * @param snapshot текущий снимок исходных файлов
	 * @param pathPrefix фильтр по путям файлов
	 * @param connection соединение c TreeSQL
	 */
	public SourceFileFetcher(LocalStorageSourceFilesSnapshot snapshot, ITreeSqlConnection connection, String pathPrefix) {
		this.connection = connection;
		this.pathPrefix = pathPrefix;
		// The empty snapshot is matched with equals, which compares tag, parent and dependencies.
		this.tags = StreamSupport.stream(snapshot.getAncestors()) // Get snapshot hierarchy
				.filter(ancestor -> !ancestor.equals(SourceFilesSnapshotStorage.EMPTY_SNAPSHOT)) // Exclude empty snapshot
				.map(ancestor -> ((LocalStorageSourceFilesSnapshot)ancestor).getTagValue()) // Convert snapshot to tag value
				.collect(Collectors.toList());
	}
	
	@Override
	public Collection<? extends SourceFile> readFiles(int maxFiles) {
		// Не позволит выполнить запрос с пустым условием TAG IN
		if (tags.isEmpty()) {
			return Collections.emptyList();
		}
		// The query runs only on the first call; later calls reuse the open row set.
		if (rowSet == null) {
			rowSet = connection.executeQuery(buildFilesQuery());
			rowIterator = rowSet.iterator();
			if (!rowIterator.hasNext()) {
				// currentRow stays null here, so later calls skip the loop and also return an
				// empty list.
				return Collections.emptyList();
			}
			currentRow = rowIterator.next();
		}
		var result = new SourceFileIndex<SourceFile>();
		// An empty start value means the first row always counts as a new name; with maxFiles 0
		// the loop breaks at once without consuming a row.
		String currentFile = ""; //$NON-NLS-1$
		while (currentRow != null) {
			ByteString data = currentRow.getBytesOrNull("fileData"); //$NON-NLS-1$
			String name = currentRow.getString("fileName"); //$NON-NLS-1$
			String tag = currentRow.getString("tag"); //$NON-NLS-1$
			// The limit is checked only when the name changes, so all rows of one path land in the
			// same page. For example, with maxFiles 1 and rows a, a, b, both a rows are added, and
			// b stays in currentRow for the next call.
			if (result.getFiles().size() >= maxFiles && !currentFile.equals(name)) {
				break;
			}
			// A null data column becomes a path-only entry; the tag index tells the index which
			// snapshot in the chain the row came from.
			result.addFile(data != null ? createFileEntry(name, data) : createMissingEntry(name), tags.indexOf(tag));
			currentFile = name;
			if (rowIterator.hasNext()) {
				currentRow = rowIterator.next();
			} else {
				// Null marks the end of the rows for this call and for every later call.
				currentRow = null;
			}
		}

		// Filtering happens after paging, so a page can hold fewer than maxFiles files even while
		// more rows remain.
		return filterOutStd(result.getFiles());
	}
	
	private static SourceFileRef<SourceFile> createFileEntry(String name, ByteString data) {
		return new SourceFileRef<>(SourceFile.fromByteString(name, data));
	}
	
	private static SourceFileRef<SourceFile> createMissingEntry(String name) {
		return new SourceFileRef<>(SourceFiles.of(name));
	}
	
	private static List<SourceFile> filterOutStd(Collection<SourceFile> sourceFiles) {
		return StreamSupport.stream(sourceFiles).filter(e -> !e.getPath().startsWith(SourceFiles.of("Std"))).collect(Collectors.toList()); //$NON-NLS-1$
	}

	@Override
	public void close() {
		// Returns early when the connection is already closed, so a second close does nothing; the
		// row set is closed before its connection.
		if (connection.isClosed()) {
			return;
		}
		if (rowSet != null) {
			rowSet.close();
		}
		connection.close();
	}

	/**
	 * Builds tag IN (all tags), adding fileName LIKE prefix + "/%" when a prefix is given; a
	 * prefix "src" matches "src/%". Ordering by file name keeps the rows of one path next to each
	 * other, which the paging in readFiles relies on.
	 */
	private SelectStatement buildFilesQuery() {
		List<IExpression> tagExpressions = StreamSupport.stream(tags)
				.map(t -> Expressions.constant(t)).collect(Collectors.toList());
		
		IExpression tagCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV1.tagName).in(tagExpressions);
		
		if (!pathPrefix.isEmpty()) {
			IExpression pathCondition = RowsSourcePlaceHolder.t1().field(SourcesSchemaV1.fileNameName)
					.like(pathPrefix + '/' + "%"); //$NON-NLS-1$
			tagCondition = tagCondition.and(pathCondition);
		}
		
		return QueryConstruct.selectQuery(
				SelectList.select(RowsSourcePlaceHolder.t1().field(SourcesSchemaV1.tagName).as("tag"), //$NON-NLS-1$
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV1.fileNameName).as("fileName"), //$NON-NLS-1$
		               RowsSourcePlaceHolder.t1().field(SourcesSchemaV1.storageData).as("fileData")), //$NON-NLS-1$
				 QueryConstruct.from(ViewWithoutAlias.view(SourcesSchemaV1.storageView.getName()).as(
				    RowsSourcePlaceHolder.t1())),
				QueryConstruct.where(tagCondition))
					.orderBy(QueryConstruct.field(SourcesSchemaV1.fileNameName));
	}
}
