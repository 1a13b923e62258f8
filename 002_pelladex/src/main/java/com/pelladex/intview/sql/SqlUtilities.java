/*
 * Static helpers that inspect and rewrite SQL text and JDBC column metadata by plain substring
 * search on lowercased text, without parsing. Several methods share a column label form,
 * label@name or label@name@extra. getColumnNameAndLabel splits that form into a String[5] per
 * column, removeSqlColumn writes it back into a select list, and loadNamLabFormSql reads the label
 * part back out of SQL text. Every public method is static synchronized, so all calls run one at a
 * time on the class lock.
 */
package com.pelladex.intview.sql;

import java.sql.ResultSetMetaData;

public class SqlUtilities {

    public static synchronized boolean[] chkSqlString(String sql) {
        // indica se nella stringa SQL c'e` group by
        // indica se select o altro
        boolean[] b = new boolean[2];
        // Tabs and line breaks become spaces before the last where is searched, so a where at a
        // line break still counts. Each replaced character stays one character, so the index also
        // matches the original text used next.
        int start = sql.toLowerCase()
            .replaceAll("[\\r\\n\\t]", " ")
            .lastIndexOf(" where ");
        if (start < 0)
            start = 0;
        // Only a group by at or after the last where counts, and with no where the whole string is
        // searched. Example: "select a from t where x=1 group by a" gives [true, true].
        b[0] = sql.toLowerCase().indexOf("group by", start) >= 0;
        b[1] = sql.trim().toLowerCase().startsWith("select");
        return b;

    }

    public static synchronized String[][] getColumnNameAndLabel(ResultSetMetaData metaData, boolean legacy) throws Exception {
        // Each column gets a String[5]: [0] name, [1] label, [2] display label, [3] the
        // java.sql.Types code as text, and [4] an optional extra part.
        String[][] namLab = new String[metaData.getColumnCount()][5];
        for (int i = 0; i < metaData.getColumnCount(); i++) {
            namLab[i][2] = metaData.getColumnLabel(i + 1);
            namLab[i][3] = Integer.toString(metaData.getColumnType(i + 1));
            // Example: label "Total@amt@x" gives [1]=Total, [0]=amt and [4]=x. [2] becomes amt, or
            // the whole label in double quotes when legacy is true.
            String[] x = namLab[i][2].split("@");
            if (x.length > 1) {
                namLab[i][1] = x[0];
                namLab[i][0] = x[1];
                namLab[i][2] = (legacy ? "\"" + namLab[i][2] + "\"" : namLab[i][0]);
                if (x.length > 2) {
                    namLab[i][4] = x[2];
                }
            } else {
                // A label without @ serves as name, label and display label alike, and [4] stays
                // null.
                namLab[i][1] = namLab[i][2];
                namLab[i][0] = namLab[i][2];
            }
        }
        return namLab;
    }

    /**
     * @param filterValue
     *            : 0 operator, 1 value to search
     */
    public static synchronized String addSqlFilter(String intSqlString, String column, int columnType, String[] filterValue, boolean negationFilter,
        SqlAgent agent) throws Exception {
        char delimiter = getDelimiter(columnType);
        // The existing condition is the text after the last " where ", up to the earlier of a
        // following " order by " or " group by ", or else to the end of the string.
        int i = intSqlString.toLowerCase().lastIndexOf(" where ");
        int j = intSqlString.toLowerCase().indexOf(" order by ", (i >= 0 ? i : 0));
        int z = intSqlString.toLowerCase().indexOf(" group by ", (i >= 0 ? i : 0));
        int endWhere = z;
        // endWhere takes order by when it comes before group by or when there is no group by. It
        // stays at group by when order by is missing or comes later.
        if ((j != -1 && j < z) || endWhere == -1)
            endWhere = j;
        if (endWhere == -1)
            endWhere = intSqlString.length();
        int strWhere = i;

        String resultSql = "";
        // Example: "select * from t where a=1 order by b" with column c, a VARCHAR type and {"=",
        // v} becomes "select * from t where (a=1) and c = 'v'" followed by the order by tail. Here
        // v is the value after fixStringSpecialChars, and 7 is the length of " where ".
        if (strWhere != -1) {
            resultSql += intSqlString.substring(0, strWhere + 7) + "("
                + intSqlString.substring(strWhere + 7, endWhere) + ") and ";
        } else {
            // Without a where clause, one is inserted before any order by or group by, and that
            // tail is reattached at the end.
            resultSql += intSqlString.substring(0, endWhere) + " where ";
        }
        // A like on a numeric column becomes a quoted pattern match on digits(column).
        if (delimiter == ' ' && filterValue[0].equals("like")) {
            delimiter = '\'';
            column = "digits(" + column + ")";
        }

        if (!negationFilter) {
            resultSql += column + " " + filterValue[0] + " " + delimiter
                + agent.fixStringSpecialChars(filterValue[1]) + delimiter
                + " ";
        } else {
            // When negationFilter is set, the same condition is wrapped in not ( ... ).
            resultSql += "not (" + column + " " + filterValue[0] + " " + delimiter
                + agent.fixStringSpecialChars(filterValue[1]) + delimiter + ") ";
        }
        if (endWhere != intSqlString.length()) {
            resultSql += intSqlString.substring(endWhere);
        }
        return resultSql;

    }

    /**
     * Numeric JDBC types get a blank delimiter, so their values are left unquoted. Every other
     * type, including text and dates, is wrapped in single quotes.
     */
    private static char getDelimiter(int columnType) {

        switch (columnType) {
        case java.sql.Types.ROWID:
            return ' ';
        case java.sql.Types.TINYINT:
            return ' ';
        case java.sql.Types.BIGINT:
            return ' ';
        case java.sql.Types.NUMERIC:
            return ' ';
        case java.sql.Types.DECIMAL:
            return ' ';
        case java.sql.Types.INTEGER:
            return ' ';
        case java.sql.Types.SMALLINT:
            return ' ';
        case java.sql.Types.FLOAT:
            return ' ';
        case java.sql.Types.REAL:
            return ' ';
        case java.sql.Types.DOUBLE:
            return ' ';
        default:
            return '\'';
        }
    }

    /**
     * Rebuilds the select list from namLab, leaving out the row at index column and keeping
     * everything from the first " from " on. Each row needs the five entries built by
     * getColumnNameAndLabel.
     */
    public static synchronized String removeSqlColumn(String intSqlString, String[][] namLab, int column) throws Exception {

        int i = intSqlString.toLowerCase().indexOf("select ");
        int j = intSqlString.toLowerCase().indexOf(" from ");
        String resultSql;
        resultSql = intSqlString.substring(0, i + 7);
        boolean prima = true;
        for (int x = 0; x < namLab.length; x++) {
            if (x != column) {
                if (!prima) {
                    resultSql += ", ";
                } else {
                    prima = false;
                }
                // Each kept column is written as name as "label@name", with @extra added when [4]
                // is set, which is the form getColumnNameAndLabel splits again.
                resultSql += namLab[x][0] + " as \"" + namLab[x][1] + "@" + namLab[x][0]
                    + (namLab[x][4] != null ? "@" + namLab[x][4] : "") + "\"";
            }
        }
        resultSql += intSqlString.substring(j);
        return resultSql;

    }

    /**
     * Strips only trailing spaces, not tabs or leading blanks. An all-space or empty input gives
     * the empty string.
     */
    public static synchronized String rightTrim(String inp) throws Exception {

        int t = inp.length() - 1;
        while (t >= 0 && inp.charAt(t) == ' ') {
            t--;
        }
        if (t < 0)
            return "";
        return inp.substring(0, t + 1);
    }

    /**
     * Turns tab, line feed, form feed and carriage return into spaces and drops backspace, keeping
     * every other character. A null input is returned as null.
     */
    public static synchronized String fixNewLine(String inp) {

        if (inp == null)
            return null;

        StringBuffer result = new StringBuffer();
        for (char element : inp.toCharArray()) {
            if (element == 9 || element == 10 || element == 12 || element == 13) {
                result.append(' ');
            } else if (element != 8) {
                result.append(element);
            }
        }
        return result.toString();

    }

    /**
     * Replaces the placeholders $0$, $1$ and so on with the matching parms entry, and leaves
     * placeholders past the array's end as they are. Example: "a=$0$ and b=$1$" with {5, x} gives
     * "a=5 and b=x".
     */
    public static synchronized String setParameters(String inp, String[] parms) {
        if (inp == null)
            return null;
        if (parms == null || parms.length == 0)
            return inp;
        String out = new String(inp);
        for (int i = 0; i < parms.length; i++) {
            String p = "$" + i + "$";
            if (out.indexOf(p) >= 0) {
                out = out.replace(p, parms[i]);
            }
        }
        return out;
    }

    /**
     * Reads name and label pairs from the select list of SQL text. It returns null unless the text
     * starts with "select " in any case, with no leading blanks.
     */
    public static synchronized String[][] loadNamLabFormSql(String sql) throws Exception {
        if (!sql.toLowerCase().startsWith("select "))
            return null;
        int f = sql.toLowerCase().indexOf(" from ");
        String wrk = sql.substring(7, f);
        // a comma inside a function call's parentheses does not separate fields
        String[] wrk1 = wrk.split(",(?![^(]*\\))");
        String[][] namLab = new String[wrk1.length][2];
        for (int i = 0; i < wrk1.length; i++) {
            // Example: select a, sum(b,c) as "Total@amt" from t gives {a, a} and {sum(b,c),
            // Total}. The part after " as " keeps only what precedes the first @, without its
            // opening quote.
            int j = wrk1[i].toLowerCase().indexOf(" as ");
            if (j < 0) {
                namLab[i][0] = wrk1[i].trim();
                namLab[i][1] = wrk1[i].trim();
            } else {
                namLab[i][0] = wrk1[i].substring(0, j).trim();
                namLab[i][1] = wrk1[i].substring(j + 4).trim();
                String[] wrk2 = namLab[i][1].split("@");
                if (wrk2.length > 1) {
                    if (wrk2[0].startsWith("\"")) {
                        namLab[i][1] = wrk2[0].substring(1).trim();
                    } else {
                        namLab[i][1] = wrk2[0].trim();
                    }
                }
            }
        }
        return namLab;

    }

}
