/*
 * The SQL extension grammar: the statements that DatabricksSqlAstBuilder turns into plans. Every
 * other statement matches the passThrough alternative, which builds no plan, and
 * DatabricksSqlParser then hands it to Spark's parser.
 *
 * The input stream is upper-cased before lexing (as Spark's UpperCaseCharStream does), so the
 * keywords are case-insensitive while token text keeps the case as written.
 */
grammar DatabricksSqlBase;

singleStatement
    : statement ';'* EOF
    ;

statement
    : VACUUM (path=stringLit | table=qualifiedName)
        (RETAIN number=(INTEGER_VALUE | DECIMAL_VALUE) HOURS)? (DRY RUN)?               #vacuumTable
    | FSCK REPAIR TABLE table=qualifiedName (DRY RUN)?                                         #fsck
    | GENERATE modeName=identifier FOR TABLE table=qualifiedName                           #generate
    | (DESC | DESCRIBE) DETAIL (path=stringLit | table=qualifiedName)           #describeDeltaDetail
    | (DESC | DESCRIBE) HISTORY (path=stringLit | table=qualifiedName)
        (LIMIT limit=INTEGER_VALUE)?                                                #describeDeltaHistory
    | (CREATE (OR REPLACE)? | REPLACE) TABLE (IF NOT EXISTS)? target=qualifiedName
        (SHALLOW | DEEP) CLONE source=qualifiedName
        (TBLPROPERTIES properties=opts)? locationSpec?                                  #cloneTable
    | CONVERT TO DELTA table=qualifiedName (NO STATISTICS)?
        (PARTITIONED BY partitionColumns=parenthesizedText)?                     #convertToDelta
    | ALTER TABLE table=qualifiedName ADD CONSTRAINT name=identifier
        (PRIMARY KEY columns=identifierList
        | FOREIGN KEY columns=identifierList
          REFERENCES parentTable=qualifiedName parentColumns=identifierList
        | CHECK checkExpression=parenthesizedText)                           #addTableConstraint
    | ALTER TABLE table=qualifiedName DROP
        (CONSTRAINT (IF EXISTS)? name=identifier
        | PRIMARY KEY (IF EXISTS)?
        | FOREIGN KEY (IF EXISTS)? columns=identifierList)                   #dropTableConstraint
    | (GRANT | REVOKE | DENY)
        (ALL PRIVILEGES? | actionTypes+=actionType (',' actionTypes+=actionType)*)
        ON securableV2 (TO | FROM) grantee=principalIdentifier
        (WITH GRANT OPTION)?                                                      #managePermissions
    | SHOW GRANT principalIdentifier? (ON securableV2)?                             #showPermissions
    | SHOW USERS (LIKE? pattern=stringLit)?                                               #showUsers
    | SHOW GROUPS
        (WITH USER withUser=principalIdentifier |
         WITH GROUP withGroup=principalIdentifier)?
        (LIKE? pattern=stringLit)?                                                       #showGroups
    | ALTER CATALOG OWNER TO principalIdentifier                                  #alterCatalogOwner
    | ALTER securableV2 OWNER TO principalIdentifier                                     #alterOwner
    | ALTER CATALOG identifier predictiveOptimizationSpec        #alterCatalogPredictiveOptimization
    | ALTER DATABASE schema=qualifiedName predictiveOptimizationSpec
                                                                  #alterSchemaPredictiveOptimization
    | ALTER TABLE table=qualifiedName predictiveOptimizationSpec   #alterTablePredictiveOptimization
    | ALTER SHARE identifier OWNER TO principalIdentifier                           #alterShareOwner
    | REPAIR PRIVILEGES ON securable                                               #repairPrivileges
    | REPAIR METADATA table=qualifiedName                                            #repairMetadata
    | CREATE BLOOMFILTER INDEX ON TABLE table=qualifiedName
        FOR COLUMNS '(' columnWithOpts (',' columnWithOpts)* ')'
        (OPTIONS opts)?                                                      #createBloomFilterIndex
    | DROP BLOOMFILTER INDEX ON TABLE table=qualifiedName
        FOR COLUMNS '(' cols+=qualifiedName (',' cols+=qualifiedName)* ')'     #dropBloomFilterIndex
    | CREATE GROUP groupName=principalIdentifier
        (WITH USER withUser+=principalIdentifier
          (',' withUser+=principalIdentifier)*)?
        (WITH GROUP withGroup+=principalIdentifier
          (',' withGroup+=principalIdentifier)*)?                                       #createGroup
    | DROP GROUP groupName=principalIdentifier                                            #dropGroup
    | ALTER GROUP groupName=principalIdentifier (ADD | DROP) (USER | GROUP)
        (memberName+=principalIdentifier
          (',' memberName+=principalIdentifier)*)?                                       #alterGroup
    | UNDROP TABLE tableIdentifier=qualifiedName?
        (WITH ID tableId=uuidIdentifier)?                                               #undropTable
    | SHOW DROPPED TABLES ((FROM | IN) schemaIdentifier=qualifiedName)?
        (LIMIT maxResults=INTEGER_VALUE)?                                         #showDroppedTables
    | SYNC (TABLE | DATABASE) destIdentifier=qualifiedName
        FROM srcIdentifier=qualifiedName
        (SET OWNER principalIdentifier)? (DRY RUN)?                                  #syncTablesToUC
    | CREATE EXTERNAL LOCATION (IF NOT EXISTS)? locationName=identifier
        URL url=stringLit externalLocationSpecList? commentSpec?             #createExternalLocation
    | DROP EXTERNAL LOCATION (IF EXISTS)? locationName=identifier FORCE?       #dropExternalLocation
    | (DESC | DESCRIBE) EXTERNAL LOCATION locationName=identifier          #describeExternalLocation
    | ALTER EXTERNAL LOCATION locationName=identifier
        RENAME TO newLocationName=identifier                              #alterExternalLocationName
    | ALTER EXTERNAL LOCATION locationName=identifier
        SET URL newUrl=stringLit FORCE?                                    #alterExternalLocationUrl
    | ALTER EXTERNAL LOCATION locationName=identifier
        SET STORAGE? CREDENTIAL newCredentialName=identifier        #alterExternalLocationCredential
    | SHOW EXTERNAL LOCATIONS                                                 #showExternalLocations
    | LIST url=stringLit (WITH '(' storageCredentialSpec ')')?
        (LIMIT maxResults=INTEGER_VALUE)?                             #listObjectsInExternalLocation
    | DROP STORAGE CREDENTIAL (IF EXISTS)? credentialName=identifier FORCE?   #dropStorageCredential
    | (DESC | DESCRIBE) STORAGE CREDENTIAL credentialName=identifier      #describeStorageCredential
    | ALTER STORAGE CREDENTIAL credentialName=identifier
        RENAME TO newCredentialName=identifier                           #alterStorageCredentialName
    | SHOW STORAGE CREDENTIALS                                               #showStorageCredentials
    | CREATE EXTERNAL? VOLUME (IF NOT EXISTS)? volumeName=qualifiedName
        (locationSpec | commentSpec)*                                                  #createVolume
    | (DESC | DESCRIBE) VOLUME volumeName=qualifiedName                              #describeVolume
    | SHOW VOLUMES ((FROM | IN) schemaName=qualifiedName)?
        (LIKE? pattern=stringLit)?                                                      #showVolumes
    | ALTER VOLUME volumeName=qualifiedName
        (RENAME TO newVolumeName=qualifiedName | SET locationSpec)                      #alterVolume
    | DROP VOLUME (IF EXISTS)? volumeName=qualifiedName                                  #dropVolume
    | COMMENT ON VOLUME volumeName=qualifiedName IS comment                           #commentVolume
    | PUT localFile=stringLit INTO stagingPath=stringLit OVERWRITE?              #personalStagingPut
    | GET stagingPath=stringLit TO localFile=stringLit                           #personalStagingGet
    | REMOVE stagingPath=stringLit                                            #personalStagingRemove
    | (DESC | DESCRIBE) METASTORE                                                 #describeMetastore
    | ALTER METASTORE RENAME TO newMetastoreName=identifier                      #alterMetastoreName
    | CREATE CATALOG (IF NOT EXISTS)? identifier
        (USING SHARE providerShare=qualifiedName)?
        (MANAGED LOCATION url=STRING)? commentSpec?                                   #createCatalog
    | (DESC | DESCRIBE) CATALOG EXTENDED? qualifiedName                             #describeCatalog
    | DROP CATALOG (IF EXISTS)? identifier CASCADE?                                     #dropCatalog
    | COMMENT ON CATALOG identifier IS comment                                       #commentCatalog
    | ALTER securableV2 SET TAGS tags=stringList                                   #setSecurableTags
    | ALTER securableV2 UNSET TAGS tags=stringList                               #unsetSecurableTags
    | ALTER TABLE table=qualifiedName ALTER COLUMN column=identifier
        SET TAGS tags=stringList                                                      #setColumnTags
    | ALTER TABLE table=qualifiedName ALTER COLUMN column=identifier
        UNSET TAGS tags=stringList                                                  #unsetColumnTags
    | COPY INTO target=qualifiedName FROM source=stringLit
        (WITH '(' CREDENTIAL credential=identifier ')')?
        FILEFORMAT '=' fileFormat=identifier (FORMAT_OPTIONS formatOptions=opts)?          #copyInto
    | ALTER TABLE table=qualifiedName SET ROW FILTER function=qualifiedName
        ON '(' (cols+=identifier (',' cols+=identifier)*)? ')'                     #setRowFilter
    | ALTER TABLE table=qualifiedName DROP ROW FILTER                                #dropRowFilter
    | ALTER TABLE table=qualifiedName ALTER COLUMN column=identifier
        SET MASK function=qualifiedName
        (USING COLUMNS '(' cols+=identifier (',' cols+=identifier)* ')')?           #setColumnMask
    | ALTER TABLE table=qualifiedName ALTER COLUMN column=identifier DROP MASK      #dropColumnMask
    | ALTER SHARE share=identifier ADD TABLE table=qualifiedName
        commentSpec?
        (PARTITION partitions+=opts (',' partitions+=opts)*)?
        (AS sharedAs=qualifiedName)?
        (WITH CHANGE DATA FEED)?
        (START VERSION startVersion=INTEGER_VALUE)?                             #alterShareAddTable
    | ALTER SHARE share=identifier RENAME TO newName=identifier                     #renameShare
    | ALTER RECIPIENT recipient=identifier
        (RENAME TO newName=identifier
        | (SET PROPERTIES propertyList)? (UNSET PROPERTIES unset=stringList)?)     #alterRecipient
    | COMMENT ON SHARE identifier IS comment                                         #commentShare
    | COMMENT ON RECIPIENT identifier IS comment                                 #commentRecipient
    | COMMENT ON PROVIDER identifier IS comment                                   #commentProvider
    | DROP PROVIDER (IF EXISTS)? identifier                                         #dropProvider
    | (DESC | DESCRIBE) SHARE identifier                                           #describeShare
    | (DESC | DESCRIBE) RECIPIENT identifier                                   #describeRecipient
    | (DESC | DESCRIBE) PROVIDER identifier                                     #describeProvider
    | CREATE (OR REPLACE)? TEMPORARY? FUNCTION (IF NOT EXISTS)? name=qualifiedName
        params=parenthesizedText RETURNS returnType=typeText
        (commentSpec | LANGUAGE language=identifier
          | notDeterministic=NOT? deterministic=DETERMINISTIC)*
        AS body=stringLit                                                        #createFunction
    | CREATE (OR REFRESH)? TEMPORARY? STREAMING TABLE name=qualifiedName commentSpec?
        AS query=queryText                                                #createStreamingTable
    | .*?                                                                               #passThrough
    ;

// Text that Spark's parser reads: the parameters and return type of a function, and a query.
parenthesizedText
    : LEFT_PAREN (parenthesizedText | ~(LEFT_PAREN | RIGHT_PAREN))* RIGHT_PAREN
    ;

typeText
    : (parenthesizedText | ~(LEFT_PAREN | RIGHT_PAREN | COMMENT | LANGUAGE | NOT | DETERMINISTIC
        | AS))+
    ;

queryText
    : .+?
    ;

actionType
    : privilege+=identifier+
    ;

securable
    : objectType=CATALOG
    | objectType=DATABASE qualifiedName
    | objectType=(TABLE | VIEW)? qualifiedName
    | ANONYMOUS objectType=FUNCTION
    | objectType=FUNCTION qualifiedName
    | objectType=ANY FILE
    ;

securableV2
    : objectType=METASTORE
    | objectType=CATALOG identifier?
    | objectType=DATABASE qualifiedName
    | objectType=(TABLE | VIEW)? qualifiedName
    | ANONYMOUS objectType=FUNCTION
    | objectType=FUNCTION qualifiedName
    | objectType=ANY FILE
    | EXTERNAL objectType=LOCATION identifier
    | STORAGE objectType=CREDENTIAL identifier
    | objectType=VOLUME qualifiedName
    | objectType=RECIPIENT identifier
    | objectType=PROVIDER identifier
    ;

predictiveOptimizationSpec
    : (ENABLE | DISABLE | INHERIT) PREDICTIVE OPTIMIZATION
    ;

columnWithOpts
    : qualifiedName (OPTIONS opts)?
    ;

opts
    : '(' optItem (',' optItem)* ')'
    ;

optItem
    : qualifiedName '=' constant
    ;

propertyList
    : '(' property (',' property)* ')'
    ;

property
    : key=stringLit '=' value=stringLit
    ;

externalLocationSpecList
    : WITH '(' (storageCredentialSpec | accessPointSpec)
        (',' (storageCredentialSpec | accessPointSpec))* ')'
    ;

storageCredentialSpec
    : STORAGE? CREDENTIAL identifier
    ;

accessPointSpec
    : ACCESS POINT stringLit
    ;

locationSpec
    : LOCATION stringLit
    ;

commentSpec
    : COMMENT stringLit
    ;

comment
    : stringLit
    | NULL
    ;

principalIdentifier
    : identifier
    ;

uuidIdentifier
    : stringLit
    ;

stringList
    : '(' stringLit (',' stringLit)* ')'
    ;

qualifiedName
    : identifier ('.' identifier)*
    ;

identifierList
    : '(' identifier (',' identifier)* ')'
    ;

constant
    : stringLit+                                                                      #stringLiteral
    | (INTEGER_VALUE | DECIMAL_VALUE)                                                #numericLiteral
    ;

stringLit
    : STRING
    | DOUBLEQUOTED_STRING
    ;

// Every keyword may also be a name.
identifier
    : IDENTIFIER
    | BACKQUOTED_IDENTIFIER
    | ACCESS | ADD | ALL | ALTER | ANONYMOUS | ANY | BLOOMFILTER | CASCADE | CATALOG | COLUMN
    | COLUMNS | COMMENT | CREATE | CREDENTIAL | CREDENTIALS | DATABASE | DENY | DESC | DESCRIBE
    | DETAIL | DISABLE | DROP | DROPPED | DRY | ENABLE | EXISTS | EXTENDED | EXTERNAL | FILE | FOR
    | FORCE | FROM | FSCK | FUNCTION | GENERATE | GET | GRANT | GROUP | GROUPS | HOURS | ID | IF
    | IN | INDEX | INHERIT | INTO | IS | LIKE | LIMIT | LIST | LOCATION | LOCATIONS | MANAGED
    | METADATA | METASTORE | NOT | NULL | ON | OPTIMIZATION | OPTION | OPTIONS | OVERWRITE | OWNER
    | POINT | PREDICTIVE | PRIVILEGES | PROVIDER | PUT | RECIPIENT | REMOVE | RENAME | REPAIR
    | RETAIN | REVOKE | RUN | SET | SHARE | SHOW | STORAGE | SYNC | TABLE | TABLES | TAGS | TO
    | UNDROP | UNSET | URL | USER | USERS | USING | VACUUM | VIEW | VOLUME | VOLUMES | WITH
    | COPY | FILEFORMAT | FORMAT_OPTIONS
    | ROW | FILTER | MASK | PROPERTIES | PARTITION | AS | CHANGE | DATA | FEED | START | VERSION
    | CLONE | DEEP | OR | REPLACE | SHALLOW | TBLPROPERTIES
    | DETERMINISTIC | LANGUAGE | REFRESH | RETURNS | STREAMING | TEMPORARY | HISTORY
    | CONVERT | DELTA | NO | STATISTICS | PARTITIONED | BY
    | CONSTRAINT | PRIMARY | KEY | FOREIGN | REFERENCES | CHECK
    ;

// The token types are fixed by their order here: DatabricksSqlAstBuilder matches the object type
// of a securable by number (METASTORE 42, CATALOG 43, DATABASE 44, TABLE 45, VIEW 47, FUNCTION 48,
// ANY 50, LOCATION 76, CREDENTIAL 79, VOLUME 88, RECIPIENT 93, PROVIDER 94). Keep the order.

SEMICOLON: ';';
LEFT_PAREN: '(';
RIGHT_PAREN: ')';
COMMA: ',';
DOT: '.';
EQ: '=';

ACCESS: 'ACCESS';
ADD: 'ADD';
ALL: 'ALL';
ALTER: 'ALTER';
BLOOMFILTER: 'BLOOMFILTER';
CASCADE: 'CASCADE';
COLUMN: 'COLUMN';
COLUMNS: 'COLUMNS';
COMMENT: 'COMMENT';
CREATE: 'CREATE';
DENY: 'DENY';
DESC: 'DESC';
DESCRIBE: 'DESCRIBE';
DETAIL: 'DETAIL';
DISABLE: 'DISABLE';
DROP: 'DROP';
DROPPED: 'DROPPED';
DRY: 'DRY';
ENABLE: 'ENABLE';
EXISTS: 'EXISTS';
EXTENDED: 'EXTENDED';
FOR: 'FOR';
FORCE: 'FORCE';
FROM: 'FROM';
FSCK: 'FSCK';
GENERATE: 'GENERATE';
GET: 'GET';
GRANT: 'GRANT';
GROUP: 'GROUP';
GROUPS: 'GROUPS';
HOURS: 'HOURS';
ID: 'ID';
IF: 'IF';
IN: 'IN';
INDEX: 'INDEX';

METASTORE: 'METASTORE';
CATALOG: 'CATALOG';
DATABASE: 'DATABASE' | 'SCHEMA';
TABLE: 'TABLE';
TABLES: 'TABLES';
VIEW: 'VIEW';
FUNCTION: 'FUNCTION';
ANONYMOUS: 'ANONYMOUS';
ANY: 'ANY';
FILE: 'FILE';

INHERIT: 'INHERIT';
INTO: 'INTO';
IS: 'IS';
LIKE: 'LIKE';
LIMIT: 'LIMIT';
LIST: 'LIST';
MANAGED: 'MANAGED';
METADATA: 'METADATA';
NOT: 'NOT';
NULL: 'NULL';
ON: 'ON';
OPTIMIZATION: 'OPTIMIZATION';
OPTION: 'OPTION';
OPTIONS: 'OPTIONS';
OVERWRITE: 'OVERWRITE';
OWNER: 'OWNER';
POINT: 'POINT';
PREDICTIVE: 'PREDICTIVE';
PRIVILEGES: 'PRIVILEGES';
PUT: 'PUT';
REMOVE: 'REMOVE';
RENAME: 'RENAME';
REPAIR: 'REPAIR';

EXTERNAL: 'EXTERNAL';
LOCATION: 'LOCATION';
LOCATIONS: 'LOCATIONS';
STORAGE: 'STORAGE';
CREDENTIAL: 'CREDENTIAL';
CREDENTIALS: 'CREDENTIALS';

RETAIN: 'RETAIN';
REVOKE: 'REVOKE';
RUN: 'RUN';
SET: 'SET';
SHARE: 'SHARE';
SHOW: 'SHOW';
SYNC: 'SYNC';

VOLUME: 'VOLUME';
VOLUMES: 'VOLUMES';

TAGS: 'TAGS';
TO: 'TO';
UNDROP: 'UNDROP';

RECIPIENT: 'RECIPIENT';
PROVIDER: 'PROVIDER';

UNSET: 'UNSET';
URL: 'URL';
USER: 'USER';
USERS: 'USERS';
USING: 'USING';
VACUUM: 'VACUUM';
WITH: 'WITH';
COPY: 'COPY';
FILEFORMAT: 'FILEFORMAT';
FORMAT_OPTIONS: 'FORMAT_OPTIONS';
ROW: 'ROW';
FILTER: 'FILTER';
MASK: 'MASK';
PROPERTIES: 'PROPERTIES';
PARTITION: 'PARTITION';
AS: 'AS';
CHANGE: 'CHANGE';
DATA: 'DATA';
FEED: 'FEED';
START: 'START';
VERSION: 'VERSION';
CLONE: 'CLONE';
DEEP: 'DEEP';
OR: 'OR';
REPLACE: 'REPLACE';
SHALLOW: 'SHALLOW';
TBLPROPERTIES: 'TBLPROPERTIES';
DETERMINISTIC: 'DETERMINISTIC';
LANGUAGE: 'LANGUAGE';
REFRESH: 'REFRESH';
RETURNS: 'RETURNS';
STREAMING: 'STREAMING';
TEMPORARY: 'TEMPORARY' | 'TEMP';
HISTORY: 'HISTORY';
CONVERT: 'CONVERT';
DELTA: 'DELTA';
NO: 'NO';
STATISTICS: 'STATISTICS';
PARTITIONED: 'PARTITIONED';
BY: 'BY';
CONSTRAINT: 'CONSTRAINT';
PRIMARY: 'PRIMARY';
KEY: 'KEY';
FOREIGN: 'FOREIGN';
REFERENCES: 'REFERENCES';
CHECK: 'CHECK';

STRING
    : '\'' ( ~('\''|'\\') | ('\\' .) )* '\''
    ;

DOUBLEQUOTED_STRING
    : '"' ( ~('"'|'\\') | ('\\' .) )* '"'
    ;

INTEGER_VALUE
    : DIGIT+
    ;

DECIMAL_VALUE
    : DIGIT+ EXPONENT
    | DECIMAL_DIGITS EXPONENT?
    ;

IDENTIFIER
    : (LETTER | DIGIT | '_')+
    ;

// The quotes are dropped from the token text, so a quoted name reads as written inside them.
BACKQUOTED_IDENTIFIER
    : '`' ( ~'`' | '``' )* '`'
      { setText(getText().substring(1, getText().length() - 1).replace("``", "`")); }
    ;

fragment DECIMAL_DIGITS
    : DIGIT+ '.' DIGIT*
    | '.' DIGIT+
    ;

fragment EXPONENT
    : 'E' [+-]? DIGIT+
    ;

fragment DIGIT
    : [0-9]
    ;

fragment LETTER
    : [A-Z]
    ;

SIMPLE_COMMENT
    : '--' ~[\r\n]* '\r'? '\n'? -> channel(HIDDEN)
    ;

BRACKETED_COMMENT
    : '/*' .*? '*/' -> channel(HIDDEN)
    ;

WS
    : [ \r\n\t]+ -> channel(HIDDEN)
    ;

// Any other character is a token of its own, so every statement lexes and the passThrough
// alternative can match it.
UNRECOGNIZED
    : .
    ;
