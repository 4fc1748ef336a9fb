/*
 * Declares two FSClient subclasses that differ only in the string passed to FSClient's
 * constructor.
 */
package shaded.databricks.azurebfs.org.apache.hadoop.fs.azurebfs

import com.nortevik.service.FSClient

class AzureBlobFileSystem extends FSClient("abfs")
class SecureAzureBlobFileSystem extends FSClient("abfss")
