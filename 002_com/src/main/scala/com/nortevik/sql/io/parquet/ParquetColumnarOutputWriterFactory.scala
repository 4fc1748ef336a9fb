/*
 * Creates Parquet output writers for Spark rows, one per task file. Each writer pairs a
 * ParquetColumnarWriteSupport, built from the schema and two required configuration settings, with
 * a SparkParquetColumnarWriter that owns the file. When codegen is enabled, a Java OutputWriter
 * class is generated from the support's code and compiled. If codegen is disabled or fails, a
 * hand-written writer is used instead. Both paths write each row's values into the writer's column
 * writers, call afterWrite, and delegate close and path to the same file writer.
 */
package com.nortevik.sql.io.parquet

import com.nortevik.sql.DatabricksSQLConf.PARQUET_COLUMNAR_WRITER_CODEGEN_ENABLED
import org.apache.hadoop.conf.Configuration
import org.apache.hadoop.mapreduce.TaskAttemptContext
import org.apache.parquet.hadoop.SparkParquetColumnarWriter
import org.apache.parquet.hadoop.codec.CodecConfig
import org.apache.parquet.hadoop.util.ContextUtil
import org.apache.spark.internal.Logging
import org.apache.spark.sql.catalyst.InternalRow
import org.apache.spark.sql.catalyst.expressions.codegen.{CodeAndComment, CodeFormatter, CodeGenerator, CodegenContext}
import org.apache.spark.sql.catalyst.expressions.codegen.GeneratedClassHolderEdge.GeneratedClassHolder
import org.apache.spark.sql.execution.datasources.{OutputWriter, OutputWriterFactory}
import org.apache.spark.sql.execution.datasources.parquet.{ParquetLogRedirector, ParquetReadSupport, SparkToParquetSchemaConverter}
import org.apache.spark.sql.internal.SQLConf
import org.apache.spark.sql.types.StructType

import scala.util.control.NonFatal

/**
 * An [[OutputWriterFactory]] that creates Parquet [[OutputWriter]]s which write each row
 * through a [[ParquetColumnarWriteSupport]], using generated code when it is enabled.
 */
object ParquetColumnarOutputWriterFactory extends OutputWriterFactory
  with Logging {

  /**
   * Holding the shared redirector instance makes its class initialize along with this object.
   */
  private val parquetLogRedirector = ParquetLogRedirector.INSTANCE

  /**
   * Accessor function to inspect whether or not to use the legacy Parquet format.
   */
  private def useLegacyFormat(conf: Configuration): Boolean = {
    // The assert requires the caller to have set the legacy-format key, so getBoolean's false
    // default is reached only when assertions are disabled.
    assert(conf.get(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key) != null)
    conf.getBoolean(SQLConf.PARQUET_WRITE_LEGACY_FORMAT.key, false)
  }

  /**
   * Accessor function to inspect which Parquet timestamp type to use when writing.
   */
  private def outputTimestampType(conf: Configuration): SQLConf.ParquetOutputTimestampType.Value = {
    val key = SQLConf.PARQUET_OUTPUT_TIMESTAMP_TYPE.key
    // The timestamp key must likewise be set already; withName maps its text to an enum value and
    // throws if the text names no member.
    assert(conf.get(key) != null)
    SQLConf.ParquetOutputTimestampType.withName(conf.get(key))
  }

  /**
   * Accessor function to inspect whether or not we should use codegen.
   */
  private def useCodeGen(conf: Configuration): Boolean = {
    // Codegen stays on unless the configuration sets this key to false.
    conf.getBoolean(PARQUET_COLUMNAR_WRITER_CODEGEN_ENABLED.key, true)
  }

  override def newInstance(
      pathStr: String,
      schema: StructType,
      context: TaskAttemptContext): OutputWriter = {
    // These settings are read before the try below, so a missing key or a bad timestamp name fails
    // the call rather than falling back.
    val conf = ContextUtil.getConfiguration(context)
    val support = new ParquetColumnarWriteSupport(
      schema,
      useLegacyFormat(conf),
      outputTimestampType(conf))

    val parquetConverter = new SparkToParquetSchemaConverter(conf)
    // The support's descriptors go to the writer, and the support later writes into that writer's
    // column writers on every row.
    val writer = new SparkParquetColumnarWriter(
      file = pathStr,
      schema = parquetConverter.convert(schema),
      extraMetaData = Map(ParquetReadSupport.SPARK_METADATA_KEY -> schema.json),
      conf = conf,
      compressionCodecName = CodecConfig.from(context).getCodec(),
      writerDescriptors = support.descriptors())

    // Writes each row through the write support, without generated code
    def fallbackToParquetMrConverters: OutputWriter = {
      new OutputWriter {
        override def write(row: InternalRow): Unit = {
          // The generated write method performs these same two steps.
          support.write(row, writer.writers)
          writer.afterWrite()
        }

        override def close(): Unit = writer.close()

        override def path(): String = pathStr
      }
    }

    // Any non-fatal error while generating, compiling or instantiating the class yields the
    // hand-written writer instead, built on the same support and file writer.
    try {
      if (useCodeGen(conf)) {
        val clazz = genOutputWriter(support)
        // The writer is the only reference passed, so it is both the first and last element of the
        // array that the generated constructor reads.
        clazz.generate(Array[Any](writer)).asInstanceOf[OutputWriter]
      } else {
        fallbackToParquetMrConverters
      }
    } catch {
      case NonFatal(exception) => fallbackToParquetMrConverters
    }
  }

  /**
   * Generates and compiles an OutputWriter class that writes out InternalRows.
   */
  private def genOutputWriter(support: ParquetColumnarWriteSupport): GeneratedClassHolder = {
    val ctx = new CodegenContext()

    val parquetWriterClass = classOf[SparkParquetColumnarWriter].getCanonicalName
    val parquetWriter = ctx.freshName("parquetWriter")

    val columnWriterArrayClass = classOf[Array[org.apache.parquet.column.ColumnWriter]]
      .getCanonicalName
    val columnWriters = ctx.freshName("columnWriters")

    // "row" must match the parameter name of the generated write method, because the support's
    // code reads the row through that name; columnWriters names the local variable that holds
    // writers().
    val (code, _) = support.genCode("row", columnWriters, ctx)

    val source = s"""
       |public Object generate(Object[] references) {
       |  return new GeneratedOutputWriter(references);
       |}
       |
       |final class GeneratedOutputWriter
       |    extends org.apache.spark.sql.execution.datasources.OutputWriter {
       |  private Object[] references;
       |  private ${parquetWriterClass} ${parquetWriter};
       |  ${ctx.declareMutableStates()}
       |
       |  public GeneratedOutputWriter(Object[] references) {
       |    this.references = references;
       |    this.${parquetWriter} = (${parquetWriterClass}) references[references.length - 1];
       |    ${ctx.initMutableStates()}
       |  }
       |
       |  public void write(InternalRow row) {
       |    ${columnWriterArrayClass} ${columnWriters} = ${parquetWriter}.writers();
       |    ${code}
       |    ${parquetWriter}.afterWrite();
       |  }
       |
       |  public void close() {
       |    ${parquetWriter}.close();
       |  }
       |
       |  public String path() {
       |    return ${parquetWriter}.file();
       |  }
       |
       |  ${ctx.declareAddedFunctions()}
       |}
     """.stripMargin

    // Code that registered references through ctx would expect them in the references array, but
    // only the writer is passed, so such code is rejected here.
    assert(ctx.references.isEmpty)
    val cleanedSource = CodeFormatter.stripOverlappingComments(
      new CodeAndComment(CodeFormatter.stripExtraNewLines(source), ctx.getPlaceHolderToComments()))
    logDebug(s"\n${CodeFormatter.format(cleanedSource)}")
    // The first element of compile's result is the holder whose generate method constructs the
    // writer.
    CodeGenerator.compile(cleanedSource)._1
  }

  override def getFileExtension(context: TaskAttemptContext): String = {
    // For a codec whose extension is ".snappy", the result is ".snappy.parquet".
    CodecConfig.from(context).getCodec.getExtension + ".parquet"
  }
}
