/*
 * Models a snapshot of source files, named by a 20-character tag and linked to an optional parent
 * snapshot and an immutable set of dependency snapshots. New snapshots are made with branch, which
 * makes the current snapshot the parent, so the parent links form a chain back to a root.
 * getAncestors walks that chain. The fetchers in this package turn the chain into the list of tags
 * they query. hashCode uses only the tag, while equals also compares the parent chain and the
 * dependencies.
 */
package com.e1c.g5rt.prjstorage.local.internal;

import com.e1c.annotations.Nullable;
import com.e1c.g5.runtime.core.prjsource.common.espi.SourceFilesSnapshot;
import com.e1c.g5rt.utils.common.TimeOrderedUuidGenerator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Снимок исходных файлов локального хранилища.
 *
 */
public class LocalStorageSourceFilesSnapshot implements SourceFilesSnapshot {
	
	/**
	 * Unchecked error for a badly formed snapshot string; its constructor is package-private, so
	 * only code in this package can create it.
	 */
	public static class IllegalSnapshotStringFormatException extends RuntimeException {
		
		IllegalSnapshotStringFormatException(String str) {
			super("Incorrect version tag format" + str); //$NON-NLS-1$
		}
		
	}
	
	/**
	 * Длина тега снимка.
	 */
	/*package*/ static final int TAG_LENGTH = 20;
	
	private final String tag;
	private final LocalStorageSourceFilesSnapshot parent;
	/**
	 * Empty for snapshots made with the parent-only constructor, otherwise an immutable copy of
	 * the given collection.
	 */
	private final Set<SourceFilesSnapshot> dependencies; 
	
	/** Конструктор для класса Snapshot */
	public LocalStorageSourceFilesSnapshot(@Nullable LocalStorageSourceFilesSnapshot parent) {
		// A fresh tag is generated for every snapshot built this way, so two such snapshots differ
		// in tag even with the same parent.
		this.tag = generateTag();
		this.parent = parent;
		this.dependencies = Collections.emptySet();
	}
	
	/** Конструктор для класса Snapshot */
	public LocalStorageSourceFilesSnapshot(String tag, LocalStorageSourceFilesSnapshot parent,
			Collection<? extends SourceFilesSnapshot> dependencies) {
		this.tag = tag;
		this.parent = parent;
		// Guava's copy drops duplicate dependencies and rejects null elements with an exception.
		this.dependencies = ImmutableSet.copyOf(dependencies);
	}

	private static String generateTag() {
		// A UUID string has 36 characters; removing its 4 hyphens leaves 32 hex digits, of which
		// the first 20 are kept.
		return TimeOrderedUuidGenerator.generate().toString().replace("-", "").substring(0, TAG_LENGTH); //$NON-NLS-1$ //$NON-NLS-2$
	}
	
	@Override
	public String getTag() {
		return tag;
	}

	/**
	 * Fails with IllegalArgumentException if any dependency has the same tag as this snapshot's
	 * parent. The check casts each dependency to this class, so it runs only when a parent exists;
	 * a root snapshot accepts any dependencies.
	 */
	public SourceFilesSnapshot branch(Collection<? extends SourceFilesSnapshot> dependencies) {
		for (SourceFilesSnapshot dependency : dependencies) {
			if (parent != null) {
				if (((LocalStorageSourceFilesSnapshot)dependency).tag.equals(parent.tag)) {
					throw new IllegalArgumentException();
				}
			}
		}

		// The result gets a new tag and this snapshot as its parent, so repeated branching extends
		// the chain that getAncestors walks.
		return new LocalStorageSourceFilesSnapshot(generateTag(), this, dependencies);
	}
	
	public String getTagValue() {
		return tag;
	}

	public LocalStorageSourceFilesSnapshot getParent() {
		return parent;
	}
	
	public Iterable<? extends SourceFilesSnapshot> getDependencies() {
		return dependencies;
	}
	
	/**
	 * Starts with this snapshot and follows parent links until null; for a chain C to B to A it
	 * returns [C, B, A].
	 */
	public List<SourceFilesSnapshot> getAncestors() {
		List<SourceFilesSnapshot> ret = Lists.newArrayList();
		LocalStorageSourceFilesSnapshot currentSnapshot = this;
		while (currentSnapshot != null) {
			ret.add(currentSnapshot);
			currentSnapshot = currentSnapshot.parent;
		}
		return ret;
	}
	
	/**
	 * This snapshot comes first, followed by the dependencies in the set's iteration order.
	 */
	public List<SourceFilesSnapshot> getSelfAndDependencies() {
		ArrayList<SourceFilesSnapshot> ret = new ArrayList<>();
		ret.add(this);
		ret.addAll(dependencies);
		return ret;
	}
	
	@Override
	public int hashCode() {
		return tag.hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || obj.getClass() != getClass()) {
			return false;
		}
		LocalStorageSourceFilesSnapshot other = (LocalStorageSourceFilesSnapshot) obj;
		// Comparing parents with Objects.equals recurses up the whole parent chain, so equal tags
		// alone do not make two snapshots equal.
		return tag.equals(other.tag) && Objects.equals(parent, other.parent) && Objects.equals(dependencies, other.dependencies);
	}

	@Override
	public String toString() {
		return "<" + tag + ">"; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
