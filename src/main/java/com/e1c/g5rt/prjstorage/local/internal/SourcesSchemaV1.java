/*
 * Declares, through the data layer's system view builders, two tables: SourcesVersions, keyed by a
 * version id with one data string, and SourcesStorage, keyed by tag and file name with a nullable
 * byte payload per file. It holds only static constants and has a private constructor.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.Views;
import com.google.common.collect.ImmutableList;

public final class SourcesSchemaV1
{
	public final static ShortName versionIdName = ShortNameUtil.sysEnName("versionid"); //$NON-NLS-1$
	public final static ShortName versionData = ShortNameUtil.sysEnName("data"); //$NON-NLS-1$
	private final static String versionsTableName = "SourcesVersions"; //$NON-NLS-1$

	public final static ShortName fileNameName = ShortNameUtil.sysEnName("filename"); //$NON-NLS-1$
	/**
	 * storageData and versionData share the short name "data" but never clash, because each
	 * belongs to a different table.
	 */
	public final static ShortName storageData = ShortNameUtil.sysEnName("data"); //$NON-NLS-1$
	public final static ShortName tagName = ShortNameUtil.sysEnName("tag"); //$NON-NLS-1$
	private final static String storageTableName = "SourcesStorage"; //$NON-NLS-1$
	private final static int maxFileNameLength = 256;

	public final static ITableView versionsView = systemView(
		versionsTableName,
		Views.keyFields(
			systemField(Views.name(versionIdName), Views.string(29))
		),
		Views.fields(
			systemField(Views.name(versionData), Views.string(0))
		)
	);

	/**
	 * The tag key's width comes from LocalStorageSourceFilesSnapshot.TAG_LENGTH, so changing that
	 * constant changes this table's key.
	 */
	public final static ITableView storageView = systemView(
		storageTableName,
		Views.keyFields(
			systemField(Views.name(tagName), Views.string(LocalStorageSourceFilesSnapshot.TAG_LENGTH)),
			systemField(Views.name(fileNameName), Views.string(maxFileNameLength))
		),
		Views.fields(
			systemField(
				Views.name(storageData),
				Views.bytes(0),
				Views.nullable()
			)
		)
	);

	/**
	 * Groups both views so callers can handle the whole schema together.
	 */
	public final static ImmutableList<ITableView> allViews = ImmutableList.of(versionsView, storageView);

	private SourcesSchemaV1()
	{}
}
