/**
 * Declares the module for local project storage. Only com.e1c.g5rt.prjstorage.local is exported,
 * so other modules cannot reach the internal schema classes in
 * com.e1c.g5rt.prjstorage.local.internal.
 */
module com.e1c.g5rt.prjstorage.local {
  requires com.google.common;
  requires org.slf4j;
  requires streamsupport_all;
  requires com._1c.dmf.common;
  requires com._1c.dmf.sql;
  requires com._1c.dmf.sqlframework;
  requires com.e1c.annotations;
  requires core.designtime.espi;
  requires datalayer;
  requires datalayer.misc;
  requires datalayer.types;
  requires datalayer.views;
  requires datalayer.views.construction;
  requires treesql.execution;
  requires treesql.model;
  requires com.e1c.g5rt.bytes;
  requires com.e1c.g5rt.datalayer.database;
  requires com.e1c.g5rt.utils.common;
  requires g5rt.core.prjsource.common.espi;
  exports com.e1c.g5rt.prjstorage.local;
}
