/*
 * Gives an int code to each token kind the JSQL lexer produces and to each of its three lexical
 * states. tokenImage uses those kind codes as indexes to give a printable form of each kind.
 * Parser and lexer code compare a token's kind against these constants rather than against raw
 * numbers.
 */
package com.pelmerio.jsonstore.sql.jsql.parser;

/** 
 * Generated specifying the list of possible tokens.
 */
public interface JSqlParserConstants {
	/**
	 * Kind 0 marks end of input. Kinds 1 to 6 and 9 have no named constant here, but they still
	 * have entries in tokenImage: spaces, line breaks, tabs and the two comment openers.
	 */
	int EOF = 0;
	int SINGLE_LINE_COMMENT = 7;
	int MULTI_LINE_COMMENT = 8;
	/**
	 * Keyword kinds run from ADD at 10 to WHERE at 106. tokenImage lists each one in lower case
	 * inside quotes.
	 */
	int ADD = 10;
	int ALL = 11;
	int ALTER = 12;
	int ALWAYS = 13;
	int AND = 14;
	int ANY = 15;
	int AS = 16;
	int ASC = 17;
	int BEGIN = 18;
	int BETWEEN = 19;
	int BOTH = 20;
	int BY = 21;
	int CAST = 22;
	int CASCADE = 23;
	int CASE = 24;
	int CHECK = 25;
	int CREATE = 26;
	int CROSS = 27;
	int COLUMN = 28;
	int CONSTRAINT = 29;
	int CYCLE = 30;
	int DATABASE = 31;
	int DATA = 32;
	int DAY = 33;
	/**
	 * The trailing underscore keeps the keyword kind apart from the lexical state DEFAULT further
	 * down. Both are constants in this one interface, so their names must differ.
	 */
	int DEFAULT_ = 34;
	int DEFERRED = 35;
	int DEFERRABLE = 36;
	int DELETE = 37;
	int DESC = 38;
	int DISTINCT = 39;
	int DROP = 40;
	int ELSE = 41;
	int END = 42;
	int ESCAPE = 43;
	int EXCEPT = 44;
	int EXCEPTION = 45;
	int EXISTS = 46;
	int EXTRACT = 47;
	int EXTERNAL = 48;
	int FALSE = 49;
	int FIRST = 50;
	int FOR = 51;
	int FOREIGN = 52;
	int FROM = 53;
	int FULL = 54;
	int GENERATED = 55;
	int GROUP = 56;
	int HAVING = 57;
	int IN = 58;
	int INDEX = 59;
	int INNER = 60;
	int INSERT = 61;
	int INTERSECT = 62;
	int INTO = 63;
	int IS = 64;
	int JOIN = 65;
	int LEFT = 66;
	int LAST = 67;
	int LATERAL = 68;
	int LIKE = 69;
	int LIMIT = 70;
	int LINK = 71;
	int MAXVALUE = 72;
	int MATCHED = 73;
	int MERGE = 74;
	int NATURAL = 75;
	int NEXT = 76;
	int NO = 77;
	int NOT = 78;
	int NULL = 79;
	int NULLS = 80;
	int OFFSET = 81;
	int ON = 82;
	int OR = 83;
	int ORDER = 84;
	int OUTER = 85;
	int POSITION = 86;
	int RECURSIVE = 87;
	int RIGHT = 88;
	int SELECT = 89;
	int SEMI = 90;
	int SET = 91;
	int SOME = 92;
	int THEN = 93;
	int TO = 94;
	int TRUE = 95;
	int UNION = 96;
	int UNIQUE = 97;
	int UPDATE = 98;
	int UPSERT = 99;
	int USER = 100;
	int USING = 101;
	int VALUES = 102;
	int VALUE = 103;
	int WITH = 104;
	int WHEN = 105;
	int WHERE = 106;
	/**
	 * Literal and identifier kinds have no fixed spelling, so tokenImage shows them by name in
	 * angle brackets, for example "<STRING_LITERAL>".
	 */
	int INTEGER_LITERAL = 107;
	int FLOATING_POINT_LITERAL = 108;
	int EXPONENT = 109;
	int STRING_LITERAL = 110;
	int IDENTIFIER = 111;
	int FIELD_IDENTIFIER = 112;
	int QUOTED_IDENTIFIER = 113;
	int LETTER = 114;
	int DIGIT = 115;
	int JSONPATH = 116;
	/**
	 * Kinds 117 to 134 are brackets, separators and operators.
	 */
	int LPAREN = 117;
	int RPAREN = 118;
	int LBRACKET = 119;
	int RBRACKET = 120;
	int LCURLYB = 121;
	int RCURLYBT = 122;
	int SEMICOLON = 123;
	int COLONCOLON = 124;
	int PLUS = 125;
	int MINUS = 126;
	int MUL = 127;
	int DIV = 128;
	int EQ = 129;
	int NE = 130;
	int LT = 131;
	int LE = 132;
	int GT = 133;
	int GE = 134;
	/**
	 * These are lexical-state numbers, not token kinds. DEFAULT sharing the value 0 with EOF is
	 * only a numeric match between two separate code sets.
	 */
	int DEFAULT = 0;
	int IN_SINGLE_LINE_COMMENT = 1;
	int IN_MULTI_LINE_COMMENT = 2;

	/**
	 * Index by token kind: tokenImage[ADD] is the string "\"add\"", quotes included. Entries 135
	 * to 143 ("," "." "<" "|" "&" "||" "%" "^" ":") are kinds with no named constant in this
	 * interface.
	 */
	String[] tokenImage = {"<EOF>","\" \"","\"\\n\"","\"\\r\"","\"\\t\"","\"--\"","\"/*\"","<SINGLE_LINE_COMMENT>",
			"\"*/\"","<token of kind 9>","\"add\"","\"all\"","\"alter\"","\"always\"",
			"\"and\"","\"any\"","\"as\"","\"asc\"","\"begin\"","\"between\"",
			"\"both\"","\"by\"","\"cast\"","\"cascade\"","\"case\"","\"check\"",
			"\"create\"","\"cross\"","\"column\"","\"constraint\"","\"cycle\"","\"database\"",
			"\"data\"","\"day\"","\"default\"","\"deferred\"","\"deferrable\"","\"delete\"",
			"\"desc\"","\"distinct\"","\"drop\"","\"else\"","\"end\"","\"escape\"",
			"\"except\"","\"exception\"","\"exists\"","\"extract\"","\"external\"","\"false\"",
			"\"first\"","\"for\"","\"foreign\"","\"from\"","\"full\"","\"generated\"",
			"\"group\"","\"having\"","\"in\"","\"index\"","\"inner\"","\"insert\"",
			"\"intersect\"","\"into\"","\"is\"","\"join\"","\"left\"","\"last\"",
			"\"lateral\"","\"like\"","\"limit\"","\"link\"","\"maxvalue\"","\"matched\"",
			"\"merge\"","\"natural\"","\"next\"","\"no\"","\"not\"","\"null\"",
			"\"nulls\"","\"offset\"","\"on\"","\"or\"","\"order\"","\"outer\"",
			"\"position\"","\"recursive\"","\"right\"","\"select\"","\"semi\"","\"set\"",
			"\"some\"","\"then\"","\"to\"","\"true\"","\"union\"","\"unique\"",
			"\"update\"","\"upsert\"","\"user\"","\"using\"","\"values\"","\"value\"",
			"\"with\"","\"when\"","\"where\"","<INTEGER_LITERAL>","<FLOATING_POINT_LITERAL>","<EXPONENT>",
			"<STRING_LITERAL>","<IDENTIFIER>","<FIELD_IDENTIFIER>","<QUOTED_IDENTIFIER>","<LETTER>","<DIGIT>",
			"<JSONPATH>","\"(\"","\")\"","\"[\"","\"]\"","\" { \"","\" }\"","\";\"",
			"\"::\"","\"+\"","\"-\"","\"*\"","\"/\"","\"=\"","\"<>\"","\"< \"",
			"\"<=\"","\">\"","\">=\"","\",\"","\".\"","\"<\"","\"|\"","\"&\"","\"||\"",
			"\"%\"","\"^\"","\":\""};

}
