/*
 * Turns statements of a custom ANTLR grammar into Spark logical plans for permissions, groups,
 * sharing, external locations, storage credentials, volumes, catalogs, staging files, constraints
 * and table maintenance. DatabricksSqlParser lexes the input with an upper-casing char stream and
 * hands the singleStatement node to the builder. The builder dispatches to one visit method per
 * rule, which turns multipart names into identifiers, string tokens into unquoted strings and
 * option lists into maps, and then builds a command. When the builder returns null, the parser
 * sends the whole text to the delegate parser and rewrites event_log(TABLE(t)) calls in its plan.
 * Several visitors check SQL conf flags and throw before building anything, and nested queries,
 * schemas and types are read by the delegate ParserInterface.
 */
package com.nortevik.sql.parser

import java.net.URI
import java.util.{Locale, UUID}

import scala.collection.JavaConverters._
import scala.util.control.NonFatal

import org.antlr.v4.runtime.{CharStreams, CommonTokenStream, ParserRuleContext, Token}

import org.apache.spark.sql.catalyst.{FunctionIdentifier, SchemaIdentifier, SQLConfHelper, TableIdentifier, VolumeIdentifier}
import org.apache.spark.sql.catalyst.analysis.{UnresolvedAttribute, UnresolvedFunction,
  UnresolvedRelation, UnresolvedTable, UnresolvedTableValuedFunction}
import org.apache.spark.sql.catalyst.catalog.{CatalogMetadata, CatalogUtils}
import org.apache.spark.sql.catalyst.expressions.Expression
import org.apache.spark.sql.catalyst.parser.{ParseErrorListener, ParseException, ParserInterface, ParserUtils}
import org.apache.spark.sql.catalyst.parser.UpperCaseCharStreamEdge.UpperCaseCharStream
import org.apache.spark.sql.catalyst.parser.ParserUtils._
import org.apache.spark.sql.catalyst.plans.logical.{AddTableConstraint, DropTableConstraint,
  LogicalPlan}
import org.apache.spark.sql.errors.{QueryCompilationErrorsEdge => QueryCompilationErrors}
import org.apache.spark.sql.errors.{QueryParsingErrorsEdge => QueryParsingErrors}
import org.apache.spark.sql.execution.command.{AlterColumnDropMaskCommand, AlterColumnSetColumnMaskCommand, AlterTableDropRowFilterCommand, AlterTableSetRowFilterCommand}
import org.apache.spark.sql.types.{DataType, StructType}

import com.nortevik.spark.DatabricksSparkConf.UnityCatalog
import com.nortevik.sql.DatabricksSQLConf
import com.nortevik.sql.DatabricksStaticSQLConf._
import com.nortevik.sql.parser.DatabricksSqlBaseParser._
import com.nortevik.sql.acl._
import com.nortevik.sql.catalyst.catalog.LanguagePython
import com.nortevik.sql.catalyst.plans.logical.{CheckTableConstraint, CreateLiveTableCommand,
  ForeignKeyTableConstraint, NamedTableConstraint, PrimaryKeyTableConstraint}
import com.nortevik.sql.deltasharing.{AlterRecipientCommand, AlterShareAddTableCommand, CommentOnProviderCommand, CommentOnRecipientCommand, CommentOnShareCommand, DescribeProviderCommand, DescribeRecipientCommand, DescribeShareCommand, DropProviderCommand, RenameShareCommand}
import com.nortevik.sql.dlt.UnresolvedEventLogWithTable
import com.nortevik.sql.execution.command.CreateExternalUserDefinedFunctionCommand
import com.nortevik.sql.io.skipping.{CreateBloomFilterIndex, DropBloomFilterIndex}
import com.nortevik.sql.managedcatalog.{AutoMaintenanceFlag, DeltaSharingPartitionList, GetStagingOperation, ManagedCatalogErrors, PutStagingOperation, RemoveStagingOperation, StagingOperation, TableId}
import com.nortevik.sql.managedcatalog.command._
import com.nortevik.sql.managedcatalog.command.personalstage.{PersonalStagingGetCommand, PersonalStagingPutCommand, PersonalStagingRemoveCommand}
import com.nortevik.sql.transaction.directory
import com.nortevik.sql.transaction.tahoe.DeltaTableIdentifier
import com.nortevik.sql.transaction.tahoe.commands.{CloneTableStatement, ConvertToDeltaCommandEdge, DeltaGenerateCommand, DescribeDeltaDetailCommand, DescribeDeltaHistory, FsckRepairTableCommand, TableCreationModes}
import com.nortevik.sql.transaction.tahoe.commands.copy.CopyIntoStatementEdge
import com.nortevik.sql.util.{ColumnMask, RowFilter}

/**
 * A SQL to Spark AST converter for all statements. The queries inside them are read by
 * `queryParser`.
 */
class DatabricksSqlAstBuilder(client: AclClient, queryParser: ParserInterface)
  extends DatabricksSqlBaseBaseVisitor[AnyRef]
  with SQLConfHelper {

  /**
   * Entry point used by DatabricksSqlParser.parsePlan. withOrigin sets the current origin to this
   * node so created nodes carry its position. Casting a null result with asInstanceOf leaves it
   * null, so passThrough and non-Python CREATE FUNCTION reach the caller as null and trigger its
   * fallback.
   */
  override def visitSingleStatement(ctx: SingleStatementContext)
  : LogicalPlan = ParserUtils.withOrigin(ctx) {
    visit(ctx.statement).asInstanceOf[LogicalPlan]
  }

  /**
   * string removes the quotes and processes escapes in the token that visitStringLit picks,
   * whether single- or double-quoted.
   */
  override def visitCommentSpec(ctx: CommentSpecContext)
  : String = ParserUtils.withOrigin(ctx) {
    string(visitStringLit(ctx.stringLit))
  }

  /**
   * Same unquoting as visitCommentSpec; visitExternalLocationSpecList calls it for the access
   * point clause.
   */
  override def visitAccessPointSpec(ctx: AccessPointSpecContext)
  : String = ParserUtils.withOrigin(ctx) {
    string(visitStringLit(ctx.stringLit))
  }

  /**
   * One part gives a schema with no catalog, and two parts give catalog then schema. Three or more
   * parts, such as a.b.c, raise DBR_0015 with the full text.
   */
  private def visitSchemaIdentifierV2(ctx: QualifiedNameContext)
  : SchemaSecurableIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(db) => SchemaSecurableIdentifier(db.getText)
      case Seq(ct, db) => SchemaSecurableIdentifier(Some(ct.getText), db.getText)
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0015",
        Map("schema" -> ctx.getText), ctx)
    }
  }

  /**
   * Parts are read from the right: the last is the table, the one before it the database, and the
   * first the catalog. So c.s.t gives TableIdentifier("t", Some("s"), Some("c")). Four or more
   * parts raise DBR_0016.
   */
  protected def visitTableIdentifier(
    ctx: QualifiedNameContext): TableIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(tbl) => TableIdentifier(tbl.getText)
      case Seq(db, tbl) => TableIdentifier(tbl.getText, Some(db.getText))
      case Seq(catalog, db, tbl) =>
        TableIdentifier(tbl.getText, Some(db.getText), Some(catalog.getText))
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0016",
        Map("table" -> ctx.getText), ctx)
    }
  }

  /**
   * Same shapes as visitSchemaIdentifierV2, but builds catalyst's SchemaIdentifier. Here the
   * constructor takes the catalog first when two parts are given.
   */
  private def visitSchemaIdentifier(ctx: QualifiedNameContext)
  : SchemaIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(db) => new SchemaIdentifier(db.getText)
      case Seq(ct, db) => new SchemaIdentifier(ct.getText, db.getText)
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0015",
        Map("schema" -> ctx.getText), ctx)
    }
  }

  /**
   * The securable form takes its parts left to right (db, tbl), unlike TableIdentifier, which
   * takes the table first.
   */
  protected def visitTableIdentifierV2(ctx: QualifiedNameContext)
  : TableSecurableIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(tbl) => TableSecurableIdentifier(tbl.getText)
      case Seq(db, tbl) => TableSecurableIdentifier(db.getText, tbl.getText)
      case Seq(ct, db, tbl) => TableSecurableIdentifier(ct.getText, db.getText, tbl.getText)
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0016",
        Map("table" -> ctx.getText), ctx)
    }
  }

  /**
   * Accepts at most two parts, so a catalog-qualified name such as c.s.f fails here with DBR_0017
   * even though visitFunctionIdentifierV2 accepts it.
   */
  protected def visitFunctionIdentifier(ctx: QualifiedNameContext)
  : FunctionIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(tbl) => FunctionIdentifier(tbl.getText)
      case Seq(db, tbl) => FunctionIdentifier(tbl.getText, Some(db.getText))
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0017",
        Map("function" -> ctx.getText), ctx)
    }
  }

  /**
   * Up to three parts, passed left to right as catalog, schema and function.
   */
  protected def visitFunctionIdentifierV2(ctx: QualifiedNameContext)
  : FunctionSecurableIdentifier = withOrigin(ctx) {
    ctx.identifier.asScala.toSeq match {
      case Seq(tbl) => FunctionSecurableIdentifier(tbl.getText)
      case Seq(db, tbl) => FunctionSecurableIdentifier(db.getText, tbl.getText)
      case Seq(ct, db, tbl) => FunctionSecurableIdentifier(ct.getText, db.getText, tbl.getText)
      case _ => throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0017",
        Map("function" -> ctx.getText), ctx)
    }
  }

  /**
   * Create a string literal.
   */
  private def createString(ctx: StringLiteralContext): String = {
    // With escapedStringLiterals set, stringWithoutUnescape only strips the quotes and leaves
    // backslash escapes as written. Otherwise string also unescapes them. Adjacent literals are
    // joined, so 'ab' 'cd' gives "abcd".
    if (conf.escapedStringLiterals) {
      ctx.stringLit.asScala.map(x => stringWithoutUnescape(visitStringLit(x))).mkString
    } else {
      ctx.stringLit.asScala.map(x => string(visitStringLit(x))).mkString
    }
  }

  /**
   * String constants are unquoted and joined through createString. Any other constant, such as a
   * number or boolean, keeps its raw text, so header='true' gives "true" and fpp=0.1 gives "0.1".
   */
  protected def visitStringConstant(ctx: ConstantContext): String = withOrigin(ctx) {
    ctx match {
      case s: StringLiteralContext => createString(s)
      case o => o.getText
    }
  }

  /**
   * visitStringLit returns null when the statement names a table instead of a path, so
   * Option(path) becomes None rather than calling string on null.
   */
  override def visitVacuumTable(ctx: VacuumTableContext): LogicalPlan = withOrigin(ctx) {
    val path = visitStringLit(ctx.path)
    // The optional number is parsed from its text as a Double, so 7.5 gives Some(7.5). The flag is
    // true only when RUN appears.
    directory.VacuumTableCommand(
      Option(path).map(string),
      Option(ctx.table).map(visitTableIdentifier),
      Option(ctx.number).map(_.getText.toDouble),
      ctx.RUN != null,
      Map.empty)
  }

  override def visitFsck(ctx: FsckContext): LogicalPlan = withOrigin(ctx) {
    // The path slot is None because this statement always names the table; RUN sets the last flag.
    FsckRepairTableCommand(visitTableIdentifier(ctx.table), None, ctx.RUN != null)
  }

  override def visitGenerate(ctx: GenerateContext): LogicalPlan = withOrigin(ctx) {
    // The mode name is passed as written, without case folding or checking.
    DeltaGenerateCommand(ctx.modeName.getText, visitTableIdentifier(ctx.table), Map.empty)
  }

  /**
   * Null is the signal parsePlan uses to reparse the text with the delegate parser, so this must
   * not return a plan.
   */
  override def visitPassThrough(ctx: PassThroughContext): LogicalPlan = null

  /**
   * Parse a [[GrantPermissionsStatement]], [[DenyPermissionsStatement]]
   * or [[RevokePermissionsStatement]] command.
   *
   * For example:
   * {{{
   *   GRANT SELECT ON <securable> TO <principal>;
   *   DENY SELECT ON <securable> TO <principal>;
   *   REVOKE SELECT ON <securable> FROM <principal>;
   * }}}
   *
   * Note that the extra OPTION keyword is currently not supported.
   */
  override def visitManagePermissions(ctx: ManagePermissionsContext): LogicalPlan = {
    withOrigin(ctx) {
      // The OPTION clause is rejected before the securable or grantee is read.
      if (ctx.OPTION() != null) {
        throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0018", ctx)
      }
      val securable = visitSecurableV2(ctx.securableV2)
      val principal = ctx.grantee.getText
      // ALL gives one AllActionsIdentifier. Otherwise each action joins its privilege words with
      // single spaces, whatever the spacing in the input, so READ   METADATA gives "READ
      // METADATA".
      val actions = if (ctx.ALL() != null) {
        Seq(AllActionsIdentifier)
      } else {
        ctx.actionTypes.asScala.map { privilegeCtx =>
          val privilegeList = privilegeCtx.privilege.asScala.map(_.getText)
          IndividualActionIdentifier(privilegeList.mkString(" "))
        }
      }
      // REVOKE is checked first, then DENY, and any other form builds a grant.
      if (ctx.REVOKE != null) {
        RevokePermissionsStatement(securable, principal, actions)
      } else if (ctx.DENY != null) {
        DenyPermissionsStatement(securable, principal, actions)
      } else {
        GrantPermissionsStatement(securable, principal, actions)
      }
    }
  }

  /**
   * Parse a [[ShowPermissionsStatement]] command.
   *
   * For example:
   * {{{
   *   SHOW GRANT 'principal' ON <securable>
   * }}}
   */
  override def visitShowPermissions(ctx: ShowPermissionsContext): LogicalPlan = withOrigin(ctx) {
    // validate throws a ParseException with this message when the securable is missing. A missing
    // principal becomes None, which lists grants for every principal the command sees.
    validate(ctx.securableV2() != null, "A valid securable must be specified", ctx)
    ShowPermissionsStatement(
      visitSecurableV2(ctx.securableV2),
      Option(ctx.principalIdentifier()).map(_.getText))
  }

  /**
   * Parse a [[ShowUsersCommand]] command.
   *
   * For example:
   * {{{
   *   SHOW USERS LIKE 'alwaysworks';
   * }}}
   */
  override def visitShowUsers(ctx: ShowUsersContext): LogicalPlan = withOrigin(ctx) {
    // Without a LIKE pattern, visitStringLit yields null and the Option is None.
    val pattern = visitStringLit(ctx.pattern)
    ShowUsersCommand(Option(pattern).map(string))
  }

  /**
   * Parse a [[ShowGroupsCommand]] command.
   *
   * For example:
   * {{{
   *   SHOW GROUPS
   *   WITH USER <user>
   *   LIKE 'always*';
   * }}}
   */
  override def visitShowGroups(ctx: ShowGroupsContext): LogicalPlan = withOrigin(ctx) {
    // The user filter, group filter and pattern are independent; each is None when its clause is
    // absent.
    ShowGroupsCommand(
      Option(ctx.withUser).map(_.getText).map(NamedPrincipal),
      Option(ctx.withGroup).map(_.getText).map(NamedPrincipal),
      Option(visitStringLit(ctx.pattern)).map(string))
  }

  override def visitAlterOwner(ctx: AlterOwnerContext): LogicalPlan = withOrigin(ctx) {
    ChangeOwnerStatement(visitSecurableV2(ctx.securableV2), ctx.principalIdentifier.getText)
  }

  override def visitAlterCatalogOwner(ctx: AlterCatalogOwnerContext): LogicalPlan = withOrigin(ctx) {
    // The statement names no catalog, so the identifier carries None.
    ChangeOwnerStatement(CatalogSecurableIdentifier(None), ctx.principalIdentifier.getText)
  }

  override def visitPredictiveOptimizationSpec(ctx: PredictiveOptimizationSpecContext)
  : AutoMaintenanceFlag = withOrigin(ctx) {
    // Takes the first keyword present, in the order ENABLE then DISABLE, and falls back to
    // INHERIT's node. It upper-cases with Locale.ROOT so enable gives "ENABLE" whatever the JVM's
    // default locale.
    val flag = Option(ctx.ENABLE).orElse(Option(ctx.DISABLE)).getOrElse(ctx.INHERIT).getText
      .toUpperCase(Locale.ROOT)
    AutoMaintenanceFlag(flag)
  }

  override def visitAlterCatalogPredictiveOptimization(ctx: AlterCatalogPredictiveOptimizationContext)
  : LogicalPlan = withOrigin(ctx) {
    // The catalog name comes from CatalogSecurableIdentifier built over the optional identifier.
    val name = CatalogSecurableIdentifier(Option(ctx.identifier).map(_.getText)).name
    AlterCatalogPredictiveOptimizationCommand(name.get,
      visitPredictiveOptimizationSpec(ctx.predictiveOptimizationSpec))
  }

  override def visitAlterSchemaPredictiveOptimization(ctx: AlterSchemaPredictiveOptimizationContext)
  : LogicalPlan = withOrigin(ctx) {
    // Schema name of one or two parts; longer names fail in visitSchemaIdentifier.
    val schemaName = visitSchemaIdentifier(ctx.schema)
    AlterSchemaPredictiveOptimizationCommand(schemaName,
      visitPredictiveOptimizationSpec(ctx.predictiveOptimizationSpec()))
  }

  override def visitAlterTablePredictiveOptimization(ctx: AlterTablePredictiveOptimizationContext)
  : LogicalPlan = withOrigin(ctx) {
    // Table name of up to three parts; longer names fail in visitTableIdentifier.
    val tableName = visitTableIdentifier(ctx.table)
    AlterTablePredictiveOptimizationCommand(tableName,
      visitPredictiveOptimizationSpec(ctx.predictiveOptimizationSpec()))
  }

  override def visitAlterShareOwner(ctx: AlterShareOwnerContext): LogicalPlan = withOrigin(ctx) {
    // Shares are named by a single identifier, wrapped as a ShareIdentifier.
    ChangeOwnerStatement(ShareIdentifier(ctx.identifier.getText), ctx.principalIdentifier.getText)
  }

  /**
   * Parse a [[CleanPermissionsCommand]] command.
   *
   * For example:
   * {{{
   *   REPAIR PRIVILEGES ON <securable>
   * }}}
   */
  override def visitRepairPrivileges(ctx: RepairPrivilegesContext): LogicalPlan = withOrigin(ctx) {
    // The only command here that receives the AclClient the builder was built with. It uses the
    // older Securable form from visitSecurable, not visitSecurableV2.
    CleanPermissionsCommand(client, visitSecurable(ctx.securable))
  }

  /**
   * Parse a [[RepairMetadataCommand]] command.
   *
   * For example:
   * {{{
   *   REPAIR METADATA <table>
   * }}}
   */
  override def visitRepairMetadata(ctx: RepairMetadataContext): LogicalPlan = withOrigin(ctx) {
    // Only the table name is taken; its parts follow visitTableIdentifier.
    RepairMetadataCommand(visitTableIdentifier(ctx.table))
  }

  /**
   * Visit a securable identifier.
   */
  override def visitSecurable(ctx: SecurableContext): Securable = withOrigin(ctx) {
    // If the object type is not specified, assume it's a table.
    // The cases are token types of DatabricksSqlBaseParser.
    Option(ctx.objectType).map(_.getType).getOrElse(45) match {
      // The number selects the legacy Securable kind; this branch needs no name, and any qualified
      // name is ignored.
      case 43 => Catalog
      // A one- or two-part name supplies the schema and optional catalog of the Database.
      case 44 =>
        val dbIdentifier = visitSchemaIdentifier(ctx.qualifiedName)
        Database(dbIdentifier.schema, dbIdentifier.catalog)
      // A statement without an object type defaults to 45, so a bare name such as t1 builds a
      // Table here, as type 47 does.
      case 45 | 47 =>
        Table(visitTableIdentifier(ctx.qualifiedName))
      case 48 =>
        // The ANONYMOUS flag takes precedence, and then the name is not read.
        if (ctx.ANONYMOUS() != null) {
          AnonymousFunction
        } else {
          new Function(visitFunctionIdentifier(ctx.qualifiedName))
        }
      case 50 => AnyFile
      // Types that only visitSecurableV2 accepts, such as 42 or 76, raise DBR_0019 here.
      case _ =>
        throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0019", ctx)
    }
  }

  /**
   * Defaults to 45 like visitSecurable, but also accepts 42, 76, 79, 88, 93 and 94, and returns
   * securable identifiers instead of Securable objects.
   */
  override def visitSecurableV2(ctx: SecurableV2Context): SecurableIdentifier = withOrigin(ctx) {
    // If the object type is not specified, assume it's a table.
    // The cases are token types of DatabricksSqlBaseParser.
    Option(ctx.objectType).map(_.getType).getOrElse(45) match {
      case 42 => MetastoreSecurableIdentifier()
      case 43 =>
        // The catalog name is optional and stays None when the statement omits it.
        val name = Option(ctx.identifier).map(_.getText)
        CatalogSecurableIdentifier(name)
      case 44 => visitSchemaIdentifierV2(ctx.qualifiedName)
      case 45 | 47 => visitTableIdentifierV2(ctx.qualifiedName)
      case 48 =>
        if (ctx.ANONYMOUS() != null) AnonymousFunctionIdentifier
        else visitFunctionIdentifierV2(ctx.qualifiedName)
      case 50 => AnyFileIdentifier
      // Checked against UNITY_CATALOG_ENABLED before the name is read; these kinds take a single
      // identifier, not a qualified name.
      case 76 =>
        assertExternalLocationsEnabled(ctx)
        ExternalLocationIdentifier(ctx.identifier().getText)
      case 79 =>
        assertExternalLocationsEnabled(ctx)
        StorageCredentialIdentifier(ctx.identifier().getText)
      // Gated by the volumes flag. The name may have one to three parts, as visitVolumeIdentifier
      // allows.
      case 88 =>
        assertVolumeSqlEnabled(ctx)
        VolumeSecurableIdentifier(visitVolumeIdentifier(ctx.qualifiedName))
      // Unlike 76, 79 and 88, these two kinds pass no conf check.
      case 93 => RecipientIdentifier(ctx.identifier().getText)
      case 94 => ProviderIdentifier(ctx.identifier().getText)
      case _ =>
        throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0019", ctx)
    }
  }

  override def visitDescribeDeltaDetail(ctx: DescribeDeltaDetailContext): LogicalPlan =
    withOrigin(ctx) {
      // Path and table are each None when absent; the grammar supplies one of them.
      DescribeDeltaDetailCommand(
        Option(visitStringLit(ctx.path)).map(string),
        Option(ctx.table).map(visitTableIdentifier),
        Map.empty)
    }

  /** DESCRIBE HISTORY of a table named by path or name, with at most LIMIT rows. */
  override def visitDescribeDeltaHistory(ctx: DescribeDeltaHistoryContext): LogicalPlan =
    withOrigin(ctx) {
      // The LIMIT text is parsed as an Int, so LIMIT 10 gives Some(10); no limit gives None.
      DescribeDeltaHistory(
        Option(visitStringLit(ctx.path)).map(string),
        Option(ctx.table).map(visitTableIdentifier),
        Option(ctx.limit).map(_.getText.toInt))
    }

  /**
   * Parse a [[CreateBloomFilterIndex]] command
   *
   * For example:
   * {{{
   *   CREATE BLOOMFILTER INDEX
   *   ON TABLE table_name
   *   FOR COLUMNS(jobs OPTIONS (type='inverted', fpp=0.1, numItems=200000) MAXEXPRLENGTH=4000)
   *   OPTIONS (`spark.job.type`=..);
   * }}}
   */
  override def visitCreateBloomFilterIndex(ctx: CreateBloomFilterIndexContext)
  : LogicalPlan = withOrigin(ctx) {
    // The table is wrapped with no path. Each column's parts are paired with its own options, and
    // visitOpts gives an empty map when a column has none. Option values keep their raw text, so
    // type='inverted' is stored with its quotes as "'inverted'". On a repeated key, the last value
    // wins.
    CreateBloomFilterIndex(
      DeltaTableIdentifier(table = Option(visitTableIdentifier(ctx.table))),
      ctx.columnWithOpts().asScala.map(c => toPath(c.qualifiedName()) -> visitOpts(c.opts())),
      visitOpts(ctx.opts()))
  }

  /**
   * Parse a [[DropBloomFilterIndex]] command
   *
   * For example:
   * {{{
   *   DROP BLOOMFILTER INDEX
   *   ON TABLE table_name
   *   FOR COLUMNS(jobs)
   * }}}
   */
  override def visitDropBloomFilterIndex(ctx: DropBloomFilterIndexContext): LogicalPlan =
    withOrigin(ctx) {
      // Each column name is kept as its list of parts, such as a.b giving Seq("a", "b").
      DropBloomFilterIndex(
        DeltaTableIdentifier(table = Option(visitTableIdentifier(ctx.table))),
        ctx.cols.asScala.map(toPath))
    }

  /**
   * Parse a COPY INTO statement. The values of the format options lose their quotes.
   *
   * For example:
   * {{{
   *   COPY INTO delta.`/target` FROM '/source' FILEFORMAT = CSV FORMAT_OPTIONS (header = 'true')
   * }}}
   */
  override def visitCopyInto(ctx: CopyIntoContext): LogicalPlan = withOrigin(ctx) {
    // A missing FORMAT_OPTIONS clause gives an empty map. Values go through visitStringConstant,
    // so header = 'true' gives "true". Keys keep their dotted text, and a repeated key keeps its
    // last value.
    val formatOptions = Option(ctx.formatOptions).toSeq.flatMap(_.optItem().asScala)
      .map(opt => opt.qualifiedName().getText -> visitStringConstant(opt.constant())).toMap
    // The target becomes an unresolved relation and the source an unquoted string. The credential
    // is None when absent, and the file format is passed as its raw text, such as CSV.
    CopyIntoStatementEdge(
      UnresolvedRelation(visitTableIdentifier(ctx.target)),
      string(visitStringLit(ctx.source)),
      Option(ctx.credential).map(_.getText),
      ctx.fileFormat.getText,
      formatOptions)
  }

  /**
   * Create a [[CreateExternalUserDefinedFunctionCommand]] for a function written in Python; a
   * function in another language is left to Spark's parser. The parameters and the return type
   * stay as written: the command reads them with the session's parser.
   *
   * For example:
   * {{{
   *   CREATE OR REPLACE TEMPORARY FUNCTION f(x INT) RETURNS INT LANGUAGE PYTHON AS 'return x + 1'
   * }}}
   */
  override def visitCreateFunction(ctx: CreateFunctionContext): LogicalPlan = withOrigin(ctx) {
    // The language is compared without case, so language python also matches. Returning null sends
    // the statement to the delegate parser, as passThrough does.
    if (!Option(ctx.language).exists(_.getText.equalsIgnoreCase(LanguagePython.name))) {
      null
    } else {
      // source returns the original text of the parameter list, and dropping one character at each
      // end removes its parentheses. So (x INT) gives "x INT", and () or ( ) gives a blank string
      // that the filter below turns into None.
      val params = source(ctx.params).drop(1).dropRight(1)
      // Only the first COMMENT is used. The determinism option is None without the deterministic
      // clause; otherwise it is Some(true), or Some(false) when NOT is present.
      CreateExternalUserDefinedFunctionCommand(
        visitFunctionIdentifier(ctx.name),
        Some(params).filter(_.trim.nonEmpty),
        source(ctx.returnType),
        Some(string(visitStringLit(ctx.body))),
        ctx.commentSpec.asScala.headOption.map(visitCommentSpec),
        Option(ctx.deterministic).map(_ => ctx.notDeterministic == null),
        LanguagePython,
        isTemp = ctx.TEMPORARY != null,
        ignoreIfExists = ctx.EXISTS != null,
        replace = ctx.REPLACE != null)
    }
  }

  /**
   * Create a [[CreateLiveTableCommand]] for a streaming table, which the session runs as a
   * synchronous update of the pipelines runtime. Its query is read by Spark's parser, with
   * `STREAM(t)` read as a streaming read of the table `t`.
   *
   * For example:
   * {{{
   *   CREATE OR REFRESH STREAMING TABLE st COMMENT 'events' AS SELECT * FROM STREAM(events)
   * }}}
   */
  override def visitCreateStreamingTable(ctx: CreateStreamingTableContext): LogicalPlan =
    withOrigin(ctx) {
      // The query's original text is reparsed by the delegate. transform rewrites each STREAM call
      // whose only argument is an unresolved attribute into a streaming relation on that name, so
      // STREAM(a.b) reads a and b as name parts. Other table functions are left untouched.
      val query = queryParser.parseQuery(source(ctx.query)).transform {
        case UnresolvedTableValuedFunction(Seq(name), Seq(table: UnresolvedAttribute))
            if name.equalsIgnoreCase("STREAM") =>
          UnresolvedRelation(table.nameParts, isStreaming = true)
      }
      // The name is kept as its list of parts. isIncremental is always true here, and schema,
      // partitioning, properties, location and expectations start empty.
      CreateLiveTableCommand(
        ctx.name.identifier.asScala.map(_.getText).toList,
        Some(query),
        tableSchema = None,
        partitioning = Nil,
        properties = Map.empty,
        location = None,
        comment = Option(ctx.commentSpec).map(visitCommentSpec),
        expectations = Nil,
        isTemporary = ctx.TEMPORARY != null,
        isIncremental = true,
        orRefresh = ctx.REFRESH != null)
    }

  /**
   * Parse a row filter statement.
   *
   * For example:
   * {{{
   *   ALTER TABLE t SET ROW FILTER f ON (c1, c2)
   *   ALTER TABLE t DROP ROW FILTER
   * }}}
   */
  override def visitSetRowFilter(ctx: SetRowFilterContext): LogicalPlan = withOrigin(ctx) {
    // The filter function is kept as name parts, and the filtered columns as their raw text.
    AlterTableSetRowFilterCommand(visitTableIdentifier(ctx.table),
      RowFilter(toPath(ctx.function), ctx.cols.asScala.map(_.getText)))
  }

  override def visitDropRowFilter(ctx: DropRowFilterContext): LogicalPlan = withOrigin(ctx) {
    // Only the table is needed to drop its row filter.
    AlterTableDropRowFilterCommand(visitTableIdentifier(ctx.table))
  }

  /**
   * Parse a column mask statement.
   *
   * For example:
   * {{{
   *   ALTER TABLE t ALTER COLUMN c SET MASK f USING COLUMNS (c1, c2)
   *   ALTER TABLE t ALTER COLUMN c DROP MASK
   * }}}
   */
  override def visitSetColumnMask(ctx: SetColumnMaskContext): LogicalPlan = withOrigin(ctx) {
    // The masked column and the USING COLUMNS list are kept as raw text; the mask function is kept
    // as name parts.
    AlterColumnSetColumnMaskCommand(visitTableIdentifier(ctx.table),
      ColumnMask(ctx.column.getText, toPath(ctx.function), ctx.cols.asScala.map(_.getText)))
  }

  override def visitDropColumnMask(ctx: DropColumnMaskContext): LogicalPlan = withOrigin(ctx) {
    // Drops the mask of the named column only.
    AlterColumnDropMaskCommand(visitTableIdentifier(ctx.table), ctx.column.getText)
  }

  /**
   * Parse an ALTER SHARE ADD TABLE statement. The values of the partitions lose their quotes.
   *
   * For example:
   * {{{
   *   ALTER SHARE s ADD TABLE c.db.t COMMENT 'sales' PARTITION (year = 2020), (year = 2021)
   *     AS db.sales WITH CHANGE DATA FEED START VERSION 3
   * }}}
   */
  override def visitAlterShareAddTable(ctx: AlterShareAddTableContext): LogicalPlan =
    withOrigin(ctx) {
      // Each parenthesised tuple becomes one map with unquoted values, so (year = 2020), (year =
      // 2021) gives two maps, each mapping year to its value as a string.
      val partitions = ctx.partitions.asScala.map(_.optItem().asScala
        .map(opt => opt.qualifiedName().getText -> visitStringConstant(opt.constant())).toMap)
      // sharedAs joins its parts with dots, so db.sales gives "db.sales". START VERSION is parsed
      // as a Long. With no PARTITION clause the filtering spec is None rather than an empty list.
      AlterShareAddTableCommand(
        ctx.share.getText,
        toPath(ctx.table),
        cdfEnabled = ctx.FEED != null,
        historyDataSharingStatus = None,
        startVersion = Option(ctx.startVersion).map(_.getText.toLong),
        comment = Option(ctx.commentSpec).map(visitCommentSpec),
        sharedAs = Option(ctx.sharedAs).map(toPath(_).mkString(".")),
        partitionFilteringSpec =
          if (partitions.isEmpty) None else Some(DeltaSharingPartitionList(partitions)))
    }

  override def visitRenameShare(ctx: RenameShareContext): LogicalPlan = withOrigin(ctx) {
    RenameShareCommand(ctx.share.getText, ctx.newName.getText)
  }

  /**
   * Parse an ALTER RECIPIENT statement.
   *
   * For example:
   * {{{
   *   ALTER RECIPIENT r RENAME TO r2
   *   ALTER RECIPIENT r SET PROPERTIES ('a' = '1') UNSET PROPERTIES ('b')
   * }}}
   */
  override def visitAlterRecipient(ctx: AlterRecipientContext): LogicalPlan = withOrigin(ctx) {
    // Rename, set and unset are each None when their clause is absent. Property keys and values
    // are both unquoted, and a repeated key keeps its last value.
    AlterRecipientCommand(
      ctx.recipient.getText,
      Option(ctx.newName).map(_.getText),
      Option(ctx.propertyList).map(_.property.asScala.map { property =>
        string(visitStringLit(property.key)) -> string(visitStringLit(property.value))
      }.toMap),
      Option(ctx.unset).map(visitStringList))
  }

  override def visitCommentShare(ctx: CommentShareContext): LogicalPlan = withOrigin(ctx) {
    // visitComment returns "" when the comment node holds no string literal, so that case reaches
    // the command as an empty string.
    CommentOnShareCommand(ctx.identifier.getText, visitComment(ctx.comment))
  }

  override def visitCommentRecipient(ctx: CommentRecipientContext): LogicalPlan =
    withOrigin(ctx) {
      CommentOnRecipientCommand(ctx.identifier.getText, visitComment(ctx.comment))
    }

  override def visitCommentProvider(ctx: CommentProviderContext): LogicalPlan = withOrigin(ctx) {
    CommentOnProviderCommand(ctx.identifier.getText, visitComment(ctx.comment))
  }

  override def visitDropProvider(ctx: DropProviderContext): LogicalPlan = withOrigin(ctx) {
    // The flag is true when IF EXISTS is written.
    DropProviderCommand(ctx.identifier.getText, ctx.EXISTS != null)
  }

  override def visitDescribeShare(ctx: DescribeShareContext): LogicalPlan = withOrigin(ctx) {
    DescribeShareCommand(ctx.identifier.getText)
  }

  override def visitDescribeRecipient(ctx: DescribeRecipientContext): LogicalPlan =
    withOrigin(ctx) {
      DescribeRecipientCommand(ctx.identifier.getText)
    }

  override def visitDescribeProvider(ctx: DescribeProviderContext): LogicalPlan =
    withOrigin(ctx) {
      DescribeProviderCommand(ctx.identifier.getText)
    }

  /**
   * Create a [[CloneTableStatement]]: a new or replaced table made a clone of a table of the
   * format, shallow (referring to the source's files) or deep (copying them).
   *
   * For example:
   * {{{
   *   CREATE TABLE target SHALLOW CLONE source TBLPROPERTIES (delta.appendOnly = 'true')
   *   CREATE OR REPLACE TABLE delta.`/target` DEEP CLONE delta.`/source`
   * }}}
   */
  override def visitCloneTable(ctx: CloneTableContext): LogicalPlan = withOrigin(ctx) {
    // With no REPLACE the mode is Create, with REPLACE but no CREATE it is Replace, and with both,
    // as in CREATE OR REPLACE, it is CreateOrReplace.
    val operation = if (ctx.REPLACE == null) {
      TableCreationModes.Create
    } else if (ctx.CREATE == null) {
      TableCreationModes.Replace
    } else {
      TableCreationModes.CreateOrReplace
    }
    // TBLPROPERTIES values are unquoted through visitStringConstant, so delta.appendOnly = 'true'
    // maps the dotted key to "true".
    val properties = Option(ctx.properties).toSeq.flatMap(_.optItem().asScala)
      .map(opt => opt.qualifiedName().getText -> visitStringConstant(opt.constant())).toMap
    // The source is an unresolved relation over the identifier's nameParts. The location is None
    // without a LOCATION clause.
    CloneTableStatement(
      UnresolvedRelation(visitTableIdentifier(ctx.source).nameParts),
      visitTableIdentifier(ctx.target),
      isShallow = ctx.SHALLOW != null,
      operation,
      ifNotExists = ctx.EXISTS != null,
      properties,
      Option(ctx.locationSpec).map(spec => string(visitStringLit(spec.stringLit))))
  }

  /**
   * Create a [[ConvertToDeltaCommandEdge]]: the Parquet files of a catalog table or of a
   * directory made a table of the format in place, with the given partition columns.
   *
   * For example:
   * {{{
   *   CONVERT TO DELTA parquet.`/data/events` NO STATISTICS PARTITIONED BY (day DATE)
   * }}}
   */
  override def visitConvertToDelta(ctx: ConvertToDeltaContext): LogicalPlan = withOrigin(ctx) {
    // The partition columns' original text loses its parentheses and is parsed by the delegate as
    // a table schema, so (day DATE) gives a one-field StructType. Statistics are collected unless
    // NO STATISTICS appears.
    ConvertToDeltaCommandEdge(
      visitTableIdentifier(ctx.table),
      Option(ctx.partitionColumns)
        .map(columns => queryParser.parseTableSchema(source(columns).drop(1).dropRight(1))),
      collectStats = ctx.STATISTICS == null,
      deltaPath = None)
  }

  /**
   * Create an [[AddTableConstraint]] of a primary key, a foreign key or a CHECK expression, for
   * example:
   * {{{
   *   ALTER TABLE orders ADD CONSTRAINT fk FOREIGN KEY (customer) REFERENCES customers (id)
   *   ALTER TABLE orders ADD CONSTRAINT positive CHECK (amount > 0)
   * }}}
   */
  override def visitAddTableConstraint(ctx: AddTableConstraintContext): LogicalPlan =
    withOrigin(ctx) {
      // columns is lazy so the CHECK branch never reads the column list; only the primary and
      // foreign key branches evaluate it.
      val name = ctx.name.getText
      lazy val columns = visitIdentifierList(ctx.columns)
      val constraint = if (ctx.CHECK != null) {
        // The expression's original text has its outer parentheses removed and is trimmed, so
        // (amount > 0) gives "amount > 0".
        CheckTableConstraint(name, source(ctx.checkExpression).drop(1).dropRight(1).trim)
      } else if (ctx.PRIMARY != null) {
        PrimaryKeyTableConstraint(name, columns)
      } else {
        ForeignKeyTableConstraint(name, columns, visitTableIdentifier(ctx.parentTable),
          visitIdentifierList(ctx.parentColumns))
      }
      // The command name passed here is what the unresolved table reports in errors.
      AddTableConstraint(constraintTable(ctx.table, "ALTER TABLE ... ADD CONSTRAINT"), constraint)
    }

  /**
   * Create a [[DropTableConstraint]] of the constraint of the given name, of the primary key, or
   * of the foreign key over the given columns, for example:
   * {{{
   *   ALTER TABLE orders DROP CONSTRAINT IF EXISTS fk
   *   ALTER TABLE orders DROP FOREIGN KEY (customer)
   * }}}
   */
  override def visitDropTableConstraint(ctx: DropTableConstraintContext): LogicalPlan =
    withOrigin(ctx) {
      // A name takes precedence. Without a name, the primary key form has a null name and no
      // columns, and the foreign key form carries only its columns.
      val constraint = if (ctx.name != null) {
        NamedTableConstraint(ctx.name.getText)
      } else if (ctx.PRIMARY != null) {
        PrimaryKeyTableConstraint(null, Nil)
      } else {
        ForeignKeyTableConstraint(null, visitIdentifierList(ctx.columns), null, Nil)
      }
      DropTableConstraint(constraintTable(ctx.table, "ALTER TABLE ... DROP CONSTRAINT"),
        constraint, ifExists = ctx.EXISTS != null)
    }

  /**
   * The table keeps all its name parts unchecked, unlike visitTableIdentifier, which limits them
   * to three.
   */
  private def constraintTable(ctx: QualifiedNameContext, commandName: String): LogicalPlan =
    UnresolvedTable(ctx.identifier.asScala.map(_.getText).toSeq, commandName, None)

  /**
   * Identifiers keep their raw text, in order.
   */
  override def visitIdentifierList(ctx: IdentifierListContext): Seq[String] = withOrigin(ctx) {
    ctx.identifier.asScala.map(_.getText).toSeq
  }

  /**
   * A null context gives an empty map before withOrigin is entered. Values keep their raw text,
   * quotes included, and a repeated key keeps its last value.
   */
  override def visitOpts(ctx: OptsContext)
  : Map[String, String] = {
    if (ctx == null) Map.empty else
      withOrigin(ctx) {
        ctx.optItem().asScala.map { opt =>
          opt.qualifiedName().getText -> opt.constant().getText
        }.toMap
      }
  }

  /**
   * The parts are returned as written; their count is not checked.
   */
  private def toPath(ctx: QualifiedNameContext): Seq[String] = withOrigin(ctx) {
    ctx.identifier().asScala.map(_.getText)
  }

  override def visitCreateGroup(ctx: CreateGroupContext): CreateGroupCommand = withOrigin(ctx) {
    val group = NamedPrincipal(ctx.groupName.getText)
    // An absent user or group list becomes empty, and each member becomes a NamedPrincipal with
    // its raw text.
    val withUsers = Option(ctx.withUser).map(_.asScala).getOrElse(Seq.empty)
      .map(user => NamedPrincipal(user.getText))
    val withGroups = Option(ctx.withGroup).map(_.asScala).getOrElse(Seq.empty)
      .map(user => NamedPrincipal(user.getText))
    CreateGroupCommand(group, withUsers, withGroups)
  }

  override def visitUndropTable(ctx: UndropTableContext): TableCommand = withOrigin(ctx) {
    // A table name is preferred when both forms are present. The id string is parsed as a UUID,
    // and a malformed one raises INVALID_UUID. When neither form is present, missingUndropSource
    // is thrown.
    val tableIdentifierOpt = Option(ctx.tableIdentifier).map(visitTableIdentifier)
    val tableIdOpt = Option(ctx.tableId).map(visitUuidIdentifier).map(TableId(_))
    (tableIdentifierOpt, tableIdOpt) match {
      case (Some(tableIdentifier), _) => UndropTableCommand(Left(tableIdentifier))
      case (_, Some(tableId)) => UndropTableCommand(Right(tableId))
      case _ => throw QueryCompilationErrors.missingUndropSource()
    }
  }

  override def visitShowDroppedTables(ctx: ShowDroppedTablesContext): TableCommand =
    withOrigin(ctx) {
      ShowDroppedTablesCommand(
        schemaIdentifier = if (ctx.schemaIdentifier != null) {
          Some(visitSchemaIdentifier(ctx.schemaIdentifier))
        } else {
          None
        },
        maxResults = if (ctx.maxResults != null) {
          Some(ctx.maxResults.getText.toInt)
        } else {
          None
        })
    }

  override def visitSyncTablesToUC(ctx: SyncTablesToUCContext)
  : SyncCommandBase = withOrigin(ctx) {
    import ManagedCatalogErrors._

    // The conf check runs before any name is read, so a disabled flag fails even on malformed
    // names.
    assertSyncCommandIsEnabled(ctx)
    // The DATABASE keyword selects the schema-level command; otherwise both names are read as
    // tables.
    val isSchemaLevel = ctx.DATABASE() != null
    val isDryRun = ctx.DRY() != null
    val ownerOpt = Option(ctx.principalIdentifier).map(_.getText)

    if (isSchemaLevel) {
      val srcIdentifier = visitSchemaIdentifier(ctx.srcIdentifier)
      val destIdentifier = visitSchemaIdentifier(ctx.destIdentifier)
      SyncSchemaToUnityCatalogCommand(srcIdentifier, destIdentifier, isDryRun, ownerOpt)
    } else {
      val srcTblIdentifier = visitTableIdentifier(ctx.srcIdentifier)
      val destTblIdentifier = visitTableIdentifier(ctx.destIdentifier)
      // Only the table form passes the source and target to syncCommandSrcAndTargetMustBeSame
      // before the command is built.
      syncCommandSrcAndTargetMustBeSame(srcTblIdentifier, destTblIdentifier)
      SyncTableToUnityCatalogCommand(srcTblIdentifier, destTblIdentifier, isDryRun, ownerOpt)
    }
  }

  private def assertSyncCommandIsEnabled(ctx: SyncTablesToUCContext): Unit = {
    import DatabricksSQLConf._
    // A false UNITY_CATALOG_SYNC_COMMAND_ENABLED raises DBR_0020.
    if (!conf.getConf(UNITY_CATALOG_SYNC_COMMAND_ENABLED)) {
      throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0020", ctx)
    }
  }

  override def visitDropGroup(ctx: DropGroupContext): DropGroupCommand = withOrigin(ctx) {
    DropGroupCommand(NamedPrincipal(ctx.groupName.getText))
  }

  override def visitAlterGroup(ctx: AlterGroupContext): AlterGroupCommand = withOrigin(ctx) {
    val group = NamedPrincipal(ctx.groupName.getText)
    // With no member list, the command gets an empty Seq.
    val members = Option(ctx.memberName).map(_.asScala.map(
      member => NamedPrincipal(member.getText))).getOrElse(Seq.empty)
    // ADD or DROP, paired with USER or GROUP, picks which of the four member lists receives the
    // names; the other three keep their defaults.
    ctx match {
      case c if c.ADD != null && c.USER != null => AlterGroupCommand(group, addUsers = members)
      case c if c.ADD != null && c.GROUP != null => AlterGroupCommand(group, addGroups = members)
      case c if c.DROP != null && c.USER != null => AlterGroupCommand(group, removeUsers = members)
      case c if c.DROP != null && c.GROUP != null => AlterGroupCommand(group, removeGroups = members)
    }
  }

  /**
   * Public, and shared by visitSecurableV2 and every external location and storage credential
   * visitor; throws UC_NOT_ENABLED when the flag is off.
   */
  def assertExternalLocationsEnabled(ctx: ParserRuleContext): Unit = {
    if (!conf.getConf(UNITY_CATALOG_ENABLED)) {
      throw new ParseException("UC_NOT_ENABLED", ctx)
    }
  }

  override def visitExternalLocationSpecList(ctx: ExternalLocationSpecListContext)
  : (Option[String], Option[String]) = {
    // A null context gives (None, None), so callers can pass an absent clause list straight in.
    if (ctx != null) {
      // Repeated CREDENTIAL or ACCESS POINT clauses are rejected first, so the headOption calls
      // below see at most one of each.
      checkDuplicateClauses(ctx.storageCredentialSpec(), "CREDENTIAL", ctx)
      checkDuplicateClauses(ctx.accessPointSpec(), "ACCESS POINT", ctx)

      val cred = ctx.storageCredentialSpec.asScala.headOption.map(_.identifier.getText)
      val accessPoint = ctx.accessPointSpec.asScala.headOption.map(visitAccessPointSpec)
      (cred, accessPoint)
    } else {
      (None, None)
    }
  }

  override def
  visitCreateExternalLocation(ctx: CreateExternalLocationContext): LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    val comment = Option(ctx.commentSpec()).map(visitCommentSpec)
    val ifNotExists = ctx.EXISTS() != null
    // The URL token is kept until after the clause checks and is unquoted when the URI is built.
    val url = visitStringLit(ctx.url)

    val (credentialName, accessPoint) = visitExternalLocationSpecList(ctx.externalLocationSpecList())
    // The credential clause is optional in the list but required here; without it,
    // CREDENTIAL_MISSING is raised.
    if (credentialName.isEmpty) {
      throw new ParseException("CREDENTIAL_MISSING", ctx)
    }
    CreateExternalLocationCommand(
      ctx.locationName.getText,
      CatalogUtils.stringToURI(string(url)),
      credentialName.get,
      comment,
      ifNotExists,
      accessPoint)
  }

  override def
  visitDropExternalLocation(ctx: DropExternalLocationContext): LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // IF EXISTS and FORCE are independent flags.
    val ifExists = ctx.EXISTS() != null
    val force = ctx.FORCE() != null
    DropExternalLocationCommand(ctx.locationName.getText, ifExists = ifExists, force = force)
  }

  override def visitDescribeStorageCredential(ctx: DescribeStorageCredentialContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // The credential is named by a single identifier.
    DescribeStorageCredentialCommand(ctx.credentialName.getText)
  }

  override def visitAlterExternalLocationName(ctx: AlterExternalLocationNameContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // Renames the location from its old name to the new identifier.
    AlterExternalLocationNameCommand(ctx.locationName.getText, ctx.newLocationName.getText)
  }

  override def visitDescribeExternalLocation(ctx: DescribeExternalLocationContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // The location is named by a single identifier.
    DescribeExternalLocationCommand(ctx.locationName.getText)
  }

  override def visitAlterExternalLocationUrl(ctx: AlterExternalLocationUrlContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    val force = ctx.FORCE() != null
    // The new URL is unquoted and turned into a URI; FORCE is passed along.
    AlterExternalLocationUrlCommand(
      ctx.locationName.getText,
      CatalogUtils.stringToURI(string(visitStringLit(ctx.newUrl))),
      force)
  }

  override def visitAlterExternalLocationCredential(ctx: AlterExternalLocationCredentialContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // Points the location at the credential named by the second identifier.
    AlterExternalLocationCredentialCommand(ctx.locationName.getText, ctx.newCredentialName.getText)
  }

  override def visitShowExternalLocations(ctx: ShowExternalLocationsContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // The pattern slot is always None here.
    ShowExternalLocationsCommand(None)
  }

  override def visitListObjectsInExternalLocation(ctx: ListObjectsInExternalLocationContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // The credential is None when absent, and the result limit is parsed as an Int.
    ListObjectsInExternalLocationCommand(
      CatalogUtils.stringToURI(string(visitStringLit(ctx.url))),
      Option(ctx.storageCredentialSpec()).map(_.identifier().getText),
      maxResults =
        if (ctx.maxResults != null) {
          Some(ctx.maxResults.getText.toInt)
        } else {
          None
        })
  }

  override def visitDropStorageCredential(ctx: DropStorageCredentialContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // IF EXISTS and FORCE are independent flags.
    val ifExists = ctx.EXISTS() != null
    val force = ctx.FORCE() != null
    DropStorageCredentialCommand(ctx.credentialName.getText, ifExists = ifExists, force = force)
  }

  override def visitAlterStorageCredentialName(ctx: AlterStorageCredentialNameContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // Renames the credential from its old name to the new identifier.
    AlterStorageCredentialNameCommand(ctx.credentialName.getText, ctx.newCredentialName.getText)
  }

  override def visitShowStorageCredentials(ctx: ShowStorageCredentialsContext)
  : LogicalPlan = withOrigin(ctx) {
    assertExternalLocationsEnabled(ctx)
    // The pattern slot is always None here.
    ShowStorageCredentialsCommand(None)
  }

  private def assertVolumeSqlEnabled(ctx: ParserRuleContext): Unit = {
    // Unlike assertExternalLocationsEnabled, this throws a compilation error, not a
    // ParseException.
    if (!conf.getConf(UnityCatalog.UNITY_CATALOG_VOLUMES_ENABLED)) {
      throw QueryCompilationErrors.volumeNotEnabledError()
    }
  }

  private def visitVolumeIdentifier(
    ctx: QualifiedNameContext): VolumeIdentifier = {
    // Parts are read from the right: the last is the volume, the one before it the schema, and the
    // first the catalog.
    val volumeIdentStrSeq = ctx.identifier.asScala.map(_.getText).toSeq
    volumeIdentStrSeq match {
      case Seq(catalog, schema, vol) =>
        VolumeIdentifier(vol, Some(schema), Some(catalog))
      case Seq(schema, vol) =>
        VolumeIdentifier(vol, Some(schema))
      case Seq(vol) =>
        VolumeIdentifier(vol)
      // For four or more parts, the error gets the parts between the first and the last, so
      // a.b.c.d reports Seq("b", "c").
      case _ =>
        throw QueryCompilationErrors.requiresSinglePartNamespaceError(
          volumeIdentStrSeq.slice(1, volumeIdentStrSeq.length - 1))
    }
  }

  override def visitCreateVolume(ctx: CreateVolumeContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // Repeated LOCATION or COMMENT clauses are rejected first, so headOption below takes the only
    // one.
    checkDuplicateClauses(ctx.locationSpec, "LOCATION", ctx)
    checkDuplicateClauses(ctx.commentSpec(), "COMMENT", ctx)

    val locationSpecOpt = ctx.locationSpec.asScala.headOption
    val locOpt = locationSpecOpt.map(spec => string(visitStringLit(spec.stringLit())))

    // An external volume needs a location, and the error points at the EXTERNAL keyword's
    // position.
    if (ctx.EXTERNAL != null && locationSpecOpt.isEmpty) {
      throw QueryCompilationErrors.volumeExternalVolumeMissingLocationError(
        ParserUtils.position(ctx.EXTERNAL.getSymbol()))
    }

    // A managed volume may not have a location, and the error points at the LOCATION keyword.
    if (ctx.EXTERNAL == null && locationSpecOpt.isDefined) {
      throw QueryCompilationErrors.volumeLocationForManagedVolumeNotSupportedError(
        ParserUtils.position(locationSpecOpt.get.LOCATION.getSymbol()))
    }

    val commentOpt = ctx.commentSpec().asScala.headOption.map(visitCommentSpec)

    // The unquoted location string becomes a URI; IF NOT EXISTS sets ifNotExists.
    CreateVolumeCommand(
      volumeIdentifier = visitVolumeIdentifier(ctx.volumeName),
      comment = commentOpt,
      locationPath = locOpt.map(str => CatalogUtils.stringToURI(str)),
      ifNotExists = ctx.EXISTS() != null
    )
  }

  override def visitDescribeVolume(ctx: DescribeVolumeContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // The volume name may have one to three parts.
    DescribeVolumeCommand(volumeIdentifier = visitVolumeIdentifier(ctx.volumeName))
  }

  override def visitShowVolumes(ctx: ShowVolumesContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // The schema and the LIKE pattern are each None when absent, and the pattern is unquoted.
    ShowVolumesCommand(
      schemaIdentifier = Option(ctx.schemaName).map(q => visitSchemaIdentifier(q)),
      pattern = Option(ctx.pattern).map(s => visitStringLit(s)).map(string))
  }

  override def visitAlterVolume(ctx: AlterVolumeContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // A SET LOCATION clause is read only so it can be rejected below.
    val newLocOpt =
      Option(ctx.locationSpec).map(spec => string(visitStringLit(spec.stringLit())))

    // A new location is refused with operationNotSupportedException before the volume name is
    // read.
    if (newLocOpt.isDefined) {
      throw ManagedCatalogErrors.operationNotSupportedException("ALTER VOLUME SET LOCATION")
    }

    // The rename target is optional and is read with the same one-to-three-part rules.
    AlterVolumeCommand(
      volumeIdentifier = visitVolumeIdentifier(ctx.volumeName),
      newVolumeIdentifier = Option(ctx.newVolumeName).map(q => visitVolumeIdentifier(q)),
      newLocationPath = newLocOpt.map(str => CatalogUtils.stringToURI(str))
    )
  }

  override def visitDropVolume(ctx: DropVolumeContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // IF EXISTS sets ifExists.
    DropVolumeCommand(
      volumeIdentifier = visitVolumeIdentifier(ctx.volumeName),
      ifExists = ctx.EXISTS != null)
  }

  override def visitCommentVolume(ctx: CommentVolumeContext): LogicalPlan = withOrigin(ctx) {
    assertVolumeSqlEnabled(ctx)

    // A comment change reuses AlterVolumeCommand with only newComment set; a comment with no
    // string literal becomes "".
    AlterVolumeCommand(
      volumeIdentifier = visitVolumeIdentifier(ctx.volumeName),
      newComment = Option(ctx.comment()).map(c => visitComment(c)))
  }

  override def visitPersonalStagingPut(ctx: PersonalStagingPutContext): LogicalPlan =
    withOrigin(ctx) {
      // The local path is checked first, so an empty local path is reported even when the staging
      // path is also invalid.
      val localFile = string(visitStringLit(ctx.localFile))
      validateLocalFilePath(PutStagingOperation, localFile, ctx)

      // The staging path must be a stage URI under tmp; see validateStagingPath.
      val stagingPath = string(visitStringLit(ctx.stagingPath))
      validateStagingPath(PutStagingOperation, stagingPath, ctx)

      PersonalStagingPutCommand(
        localFile = localFile,
        stagingPath = stagingPath,
        overwrite = ctx.OVERWRITE != null)
    }

  override def visitPersonalStagingGet(ctx: PersonalStagingGetContext): LogicalPlan =
    withOrigin(ctx) {
      // Same two checks as PUT, in the same order, tagged as a GET operation.
      val localFile = string(visitStringLit(ctx.localFile))
      validateLocalFilePath(GetStagingOperation, localFile, ctx)

      val stagingPath = string(visitStringLit(ctx.stagingPath))
      validateStagingPath(GetStagingOperation, stagingPath, ctx)

      PersonalStagingGetCommand(
        stagingPath = stagingPath,
        localFile = localFile)
    }

  override def visitPersonalStagingRemove(ctx: PersonalStagingRemoveContext): LogicalPlan =
    withOrigin(ctx) {
      // REMOVE has no local file, so only the staging path is checked.
      val stagingPath = string(visitStringLit(ctx.stagingPath))
      validateStagingPath(RemoveStagingOperation, stagingPath, ctx)

      PersonalStagingRemoveCommand(stagingPath = stagingPath)
    }

  /**
   * Only emptiness is checked: "" fails, while " " passes.
   */
  private def validateLocalFilePath(
      operation: StagingOperation,
      localFilePath: String,
      ctx: ParserRuleContext): Unit = {
    if (localFilePath.isEmpty()) {
      throw QueryParsingErrors.emptyLocalFilePath(operation.toString, ctx)
    }
  }

  private def validateStagingPath(
      operation: StagingOperation,
      stagingPath: String,
      ctx: ParserRuleContext): Unit = {

    // Every failure below ends here, with the operation name and the path as written.
    def invalid(): Nothing =
      throw QueryParsingErrors.invalidStagingPath(operation.toString, stagingPath, ctx)

    // URI.create throws IllegalArgumentException on bad syntax, and NonFatal turns that into the
    // same invalid-path error.
    val stagingPathUri = try {
      URI.create(stagingPath)
    } catch {
      case NonFatal(_) => invalid()
    }

    val valid =
      stagingPathUri.getScheme == "stage" &&
      stagingPathUri.getAuthority == "tmp" &&
      stagingPathUri.getPath != null

    if (!valid) invalid()
  }

  override def visitDescribeMetastore(ctx: DescribeMetastoreContext): LogicalPlan =
    withOrigin(ctx) {
      // Takes no arguments.
      DescribeMetastoreCommand()
    }

  override def visitAlterMetastoreName(ctx: AlterMetastoreNameContext): LogicalPlan = withOrigin(ctx) {
    // Only the new name is read.
    AlterMetastoreNameCommand(ctx.newMetastoreName.getText)
  }

  override def visitCreateCatalog(ctx: CreateCatalogContext): LogicalPlan = withOrigin(ctx) {
    // A catalog without a comment gets "" rather than None.
    val comment = if (ctx.commentSpec() != null) {
      visitCommentSpec(ctx.commentSpec())
    } else {
      ""
    }
    // Without the provider and share clause, both names are None. With it, the name must have
    // exactly two parts, provider then share; any other count raises DBR_0021.
    val (providerName, shareName) = if (ctx.providerShare == null) {
      (None, None)
    } else {
      ctx.providerShare.identifier().asScala.toSeq match {
        case Seq(provider, share) => (Some(provider.getText), Some(share.getText))
        case _ =>
          throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0021",
            Map("share" -> ctx.providerShare.getText), ctx)
      }
    }
    // The URL is unquoted and turned into a URI, and it is None when absent.
    val storageRoot = Option(ctx.url).map(string).map(CatalogUtils.stringToURI)
    val name = ctx.identifier.getText

    CreateCatalogCommand(
      CatalogMetadata(name, comment, storageRoot = storageRoot),
      providerName,
      shareName,
      ctx.EXISTS != null)
  }

  override def visitDescribeCatalog(ctx: DescribeCatalogContext): LogicalPlan = withOrigin(ctx) {
    // Only a one-part name is accepted, so c.s raises DBR_0022.
    ctx.qualifiedName.identifier.asScala.toSeq match {
      case Seq(ct) =>
        val ctName = ct.getText
        DescribeCatalogCommand(ctName, ctx.EXTENDED != null)
      case _ =>
        throw new ParseException("_LEGACY_ERROR_TEMP_DBR_0022",
          Map("catalog" -> ctx.qualifiedName.getText), ctx)
    }
  }

  override def visitDropCatalog(ctx: DropCatalogContext): LogicalPlan = withOrigin(ctx) {
    // The second argument is true when IF EXISTS is written, the third when CASCADE is written.
    DropCatalogCommand(
      ctx.identifier.getText,
      ctx.EXISTS != null,
      ctx.CASCADE != null)
  }

  override def visitCommentCatalog(ctx: CommentCatalogContext): LogicalPlan = withOrigin(ctx) {
    // The comment becomes "" when it holds no string literal.
    val comment = visitComment(ctx.comment)
    CommentOnCatalogCommand(ctx.identifier.getText, comment)
  }

  /**
   * Runs without withOrigin; gives "" when the comment has no string literal.
   */
  override def visitComment(ctx: CommentContext): String = {
    Option(ctx.stringLit()).map(s => string(visitStringLit(s))).getOrElse("")
  }

  override def visitSetSecurableTags(ctx: SetSecurableTagsContext): LogicalPlan =
    withOrigin(ctx) {
      // Tag strings are unquoted and kept in order.
      SetSecurableTagsCommand(visitSecurableV2(ctx.securableV2()), visitStringList(ctx.tags))
    }

  override def visitUnsetSecurableTags(ctx: UnsetSecurableTagsContext): LogicalPlan =
    withOrigin(ctx) {
      // Tag strings are unquoted and kept in order.
      UnsetSecurableTagsCommand(visitSecurableV2(ctx.securableV2()), visitStringList(ctx.tags))
    }

  override def visitSetColumnTags(ctx: SetColumnTagsContext): LogicalPlan =
    withOrigin(ctx) {
      // The table name may have up to three parts; the column is kept as raw text.
      SetColumnTagsCommand(visitTableIdentifierV2(ctx.table),
        ctx.column.getText, visitStringList(ctx.tags))
    }

  override def visitUnsetColumnTags(ctx: UnsetColumnTagsContext): LogicalPlan =
    withOrigin(ctx) {
      // The table name may have up to three parts; the column is kept as raw text.
      UnsetColumnTagsCommand(visitTableIdentifierV2(ctx.table),
        ctx.column.getText, visitStringList(ctx.tags))
    }

  /**
   * This helper function generalizes over
   * the types of literals - STRING and DOUBLEQUOTED_STRING to use them interchangeably.
   */
  override def visitStringLit(ctx: StringLitContext) :Token = {
    // A null context gives a null token. Callers wrap optional literals in Option before calling
    // string, so only required literals reach string directly. The single-quoted token is
    // preferred when present.
    if (ctx != null) {
      if (ctx.STRING != null) ctx.STRING.getSymbol else ctx.DOUBLEQUOTED_STRING().getSymbol
    } else null
  }

  override def visitStringList(ctx: StringListContext): Seq[String] = withOrigin(ctx) {
    // Each literal is unquoted, in order.
    ctx.stringLit().asScala.map(s => string(visitStringLit(s)))
  }

  override def visitUuidIdentifier(ctx: UuidIdentifierContext): UUID = withOrigin(ctx) {
    // The literal is unquoted before parsing, so '123e4567-e89b-12d3-a456-426614174000' gives that
    // UUID.
    val uuidString = string(visitStringLit(ctx.stringLit()))
    try {
      UUID.fromString(uuidString)
    } catch {
      // UUID.fromString rejects a malformed string with IllegalArgumentException, which is
      // reported as INVALID_UUID together with the input.
      case _: IllegalArgumentException =>
        throw new ParseException("INVALID_UUID", Map("uuidInput" -> uuidString), ctx)
    }
  }
}

/**
 * A parser for the statements of the DatabricksSqlBase grammar. A statement the grammar knows is
 * built by [[DatabricksSqlAstBuilder]]; every other statement matches the grammar's passThrough
 * alternative, which builds no plan, and is parsed by the delegate (an event_log call on a
 * TABLE(t) argument is made the event log of that table). Expressions, identifiers,
 * schemas, data types and queries are all the delegate's.
 */
class DatabricksSqlParser(client: AclClient, delegate: ParserInterface) extends ParserInterface {

  /**
   * The builder gets the delegate as its query parser, so nested queries, schemas and types are
   * read by the same parser this class falls back to.
   */
  private val astBuilder = new DatabricksSqlAstBuilder(client, delegate)

  override def parsePlan(sqlText: String): LogicalPlan = {
    // visitSingleStatement returns null for the passThrough alternative.
    val plan = parse(sqlText) { parser =>
      // Any ParseException raised while building passes through parse, which attaches the command
      // text.
      astBuilder.visitSingleStatement(parser.singleStatement())
    }
    // transformUp rewrites child nodes before their parents.
    Option(plan).getOrElse(delegate.parsePlan(sqlText).transformUp {
      // event_log(TABLE(t)) reads the event log of the table t.
      case UnresolvedTableValuedFunction(Seq(function),
          Seq(UnresolvedFunction(Seq(table), Seq(UnresolvedAttribute(parts)), false, None, false)))
          // The match needs exactly one argument: a call named table, in any case, whose only
          // argument is an unresolved attribute and whose remaining fields are false, None and
          // false.
          if function.equalsIgnoreCase("event_log") && table.equalsIgnoreCase("table") =>
        // Parts are read from the right, so event_log(TABLE(c.s.t)) gives TableIdentifier("t",
        // Some("s"), Some("c")), and a single part t gives ("t", None, None). For four parts
        // a.b.c.d, the first part is dropped.
        UnresolvedEventLogWithTable(TableIdentifier(
          parts.last, parts.dropRight(1).lastOption, parts.dropRight(2).lastOption))
    })
  }

  /**
   * Everything except whole statements is forwarded to the delegate unchanged.
   */
  override def parseExpression(sqlText: String): Expression = delegate.parseExpression(sqlText)

  override def parseTableIdentifier(sqlText: String): TableIdentifier =
    delegate.parseTableIdentifier(sqlText)

  override def parseFunctionIdentifier(sqlText: String): FunctionIdentifier =
    delegate.parseFunctionIdentifier(sqlText)

  override def parseMultipartIdentifier(sqlText: String): Seq[String] =
    delegate.parseMultipartIdentifier(sqlText)

  override def parseTableSchema(sqlText: String): StructType = delegate.parseTableSchema(sqlText)

  override def parseDataType(sqlText: String): DataType = delegate.parseDataType(sqlText)

  override def parseQuery(sqlText: String): LogicalPlan = delegate.parseQuery(sqlText)

  /**
   * Lexes the upper-cased command, as Spark's parser does, so keywords match in any case while the
   * tokens keep their text as written. Errors carry the command.
   */
  protected def parse[T](command: String)(toResult: DatabricksSqlBaseParser => T): T = {
    // The lexer sees upper-cased characters, so keywords match in any case, while token text still
    // returns the input as written.
    val lexer = new DatabricksSqlBaseLexer(new UpperCaseCharStream(CharStreams.fromString(command)))
    // Removing the default listeners stops console output; ParseErrorListener turns syntax errors
    // into ParseExceptions.
    lexer.removeErrorListeners()
    lexer.addErrorListener(ParseErrorListener)

    // The parser gets its own listener setup, in the same way as the lexer.
    val parser = new DatabricksSqlBaseParser(new CommonTokenStream(lexer))
    parser.removeErrorListeners()
    parser.addErrorListener(ParseErrorListener)

    try {
      toResult(parser)
    } catch {
      // Only ParseExceptions without a command are rebuilt with it; others, and any other
      // exception, pass through unchanged.
      case e: ParseException if e.command.isEmpty => throw e.withCommand(command)
    }
  }
}
