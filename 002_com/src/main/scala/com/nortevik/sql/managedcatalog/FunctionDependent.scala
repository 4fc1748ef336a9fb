/*
 * Wraps a function's identifier so a function can be passed wherever a Dependent is expected.
 */
package com.nortevik.sql.managedcatalog

case class FunctionDependent(function: ProtoFunctionDependentId) extends Dependent
