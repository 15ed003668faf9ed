/*
 * Declares the same SourcesVersions and SourcesStorage tables as SourcesSchemaV1, plus a
 * cfg_storage_version table and a nullable 32-byte hash column on SourcesStorage. The
 * configuration and storage table names are public here, unlike in SourcesSchemaV1, so other code
 * can refer to them directly.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import static com.e1c.g5.datalayer.views.construction.SystemViews.integerId;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemField;
import static com.e1c.g5.datalayer.views.construction.SystemViews.systemView;

import com.e1c.g5.datalayer.misc.ShortName;
import com.e1c.g5.datalayer.types.misc.ShortNameUtil;
import com.e1c.g5.datalayer.views.ITableView;
import com.e1c.g5.datalayer.views.construction.Views;
import com.google.common.collect.ImmutableList;

public final class SourcesSchemaV2
{
	public final static String configVersionTableName = "cfg_storage_version"; //$NON-NLS-1$
	public final static ShortName versionName = ShortNameUtil.sysEnName("version"); //$NON-NLS-1$
	public final static ShortName versionIdName = ShortNameUtil.sysEnName("versionid"); //$NON-NLS-1$
	public final static ShortName versionData = ShortNameUtil.sysEnName("data"); //$NON-NLS-1$
	private final static String versionsTableName = "SourcesVersions"; //$NON-NLS-1$

	public final static ShortName fileNameName = ShortNameUtil.sysEnName("filename"); //$NON-NLS-1$
	public final static ShortName storageData = ShortNameUtil.sysEnName("data"); //$NON-NLS-1$
	public final static ShortName tagName = ShortNameUtil.sysEnName("tag"); //$NON-NLS-1$
	public final static ShortName hashName = ShortNameUtil.sysEnName("hash"); //$NON-NLS-1$
	public final static String storageTableName = "SourcesStorage"; //$NON-NLS-1$
	private final static int maxFileNameLength = 256;

	/**
	 * Has an integer key column and no data fields, so each row carries information only through
	 * its version value.
	 */
	public final static ITableView configVersionView = systemView(
		configVersionTableName,
		Views.keyFields(
			systemField(Views.name(versionName), integerId())
		),
		Views.fields()
	);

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
	 * Tag and file name together form the key, so one file name can appear under several tags;
	 * file names are limited by maxFileNameLength (256). Both data and hash are nullable, so a row
	 * may exist for a file name with neither a payload nor a hash.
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
			),
			systemField(
				Views.name(hashName),
				Views.bytes(32),
				Views.nullable()
			)
		)
	);

	/**
	 * Lists all three views, the configuration version table first.
	 */
	public final static ImmutableList<ITableView> allViews = ImmutableList
		.of(configVersionView, versionsView, storageView);

	private SourcesSchemaV2()
	{}
}
