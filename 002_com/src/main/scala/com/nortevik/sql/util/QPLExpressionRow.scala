/*
 * Holds one flat record of an expression node: its return types, UDF flag and children, both as
 * full and distinct sequences and as five numbered optional type and name slots.
 */
package com.nortevik.sql.util

/**
 * As a case class it gets structural equality, copy and pattern matching, and each numbered child
 * slot is an Option, so an unfilled slot can be None.
 */
case class QPLExpressionRow(
    id: Int,
    parentId: Int,
    name: String,
    returnType: String,
    detailedReturnType: String,
    isUDF: Boolean,
    numChildren: Int,
    allChildNames: Seq[String],
    allChildTypes: Seq[String],
    distinctChildNames: Seq[String],
    distinctChildTypes: Seq[String],
    childType1: Option[String],
    childName1: Option[String],
    childType2: Option[String],
    childName2: Option[String],
    childType3: Option[String],
    childName3: Option[String],
    childType4: Option[String],
    childName4: Option[String],
    childType5: Option[String],
    childName5: Option[String])
