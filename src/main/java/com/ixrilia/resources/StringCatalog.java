package com.ixrilia.resources;

import java.io.IOException;
import java.io.InputStream;

/**
 * Loads a string catalog from a resource file. StringCatalog
 * files consists of any number of newline (\n) or carriage return newline
 * (\r\n) separated strings. The first string in the file is number zero,
 * the second is number one, and so on. Blank lines are skipped.
 * StringCatalog provides methods to retreive the strings by their index.
 * <p>
 * Messages can include format specifiers that will be substituted at
 * runtime. A percent symbol is used to begin a format specifier, and
 * is followed by an integer that indicates where in the format
 * arguments the substitution string should come.
 * <p>
 * As an example, consider a catalog consisting of the following single
 * string:
 * <blockquote>
 * %1 submitted %0.
 * </blockquote>
 * Further consider the following code:
 * <blockquote><pre>
 * StringCatalog catalog = StringCatalog.getInstance();
 * String[] parameters = new String[2];
 * // Alters the zeroeth format argument
 * parameters[0] = "an HTTP POST";
 * // Alters the first format argument
 * parameters[1] = "the user";
 * System.out.println(catalog.formatMessage(0, parameters));
 * </pre></blockquote>
 * The output of this code would be:
 * <blockquote>
 * the user submitted an HTTP POST.
 * </blockquote>
 * A percent symbol can be printed as is by using the escape sequence
 * backslash percent.
 */
public final class StringCatalog {
    /**
     * Created lazily on the first getInstance call; every later call returns this same catalog.
     */
    private static StringCatalog instance = null;
    
    /**
     * Resource path used instead of the default one when it is non-null; load() then does no
     * prefixing or '_' replacement.
     */
    private static String localeOverride = null;

    /**
     * Charset used to decode the resource; null means the platform default charset.
     */
    private static String charsetName = null;

    private String[] messages;

    private StringCatalog(String[] messages) {
        this.messages = messages;
    }

    /**
     * @return an instance of the string catalog
     */
    public static StringCatalog getInstance() {
        // No synchronization here, so two threads that both see null can each load a catalog, and
        // the last assignment wins.
        if (instance == null) {
            instance = load();
        }

        return instance;
    }
    
    /**
     * Reads bytes until read() returns 0 or less, so a zero byte ends the text just as end of
     * stream does. Closes the stream before returning.
     */
    private static String readStream(InputStream is, String charset) throws IOException {
        int c;
        byte[] array = new byte[1024];
        byte[] newArray;
        int index = 0;

        while ((c = is.read()) > 0) {
            // Resize the array if it is at capacity
            if (index >= array.length) {
                // The buffer grows by 512 bytes at a time, for example 1024, then 1536, then 2048.
                newArray = new byte[array.length + 512];
                System.arraycopy(array, 0, newArray, 0, array.length);
                array = newArray;
            }

            array[index++] = (byte) c;
        }

        is.close();
        
        String result;
        if (charset==null) {
            result = new String(array, 0, index);
        } else {
            result = new String(array, 0, index, charset);
        }
        return result;
    }

    private static String readResource(
            String name, String charset) throws IOException {
        String result;

        // The name is resolved against this class, so a leading '/' makes it an absolute classpath
        // path.
        InputStream is = StringCatalog.class.getResourceAsStream(name);

        if (is == null) {
            // A missing resource becomes an IOException, which load() turns into a
            // RuntimeException.
            throw new IOException();
        }

        result = readStream(is, charset);

        try {
            // readStream has already closed the stream, so this second close is expected to do
            // nothing or fail harmlessly.
            is.close();
        } catch(IOException e) {
            // do not care about a close failure
        }

        return result;
    }

    /**
     * Splits a string into lines. The lines may be separated by
     * either strict newline characters (\n) or a carriage return newline
     * (\r\n) combination. Blank lines are skipped; no attempt is made to
     * trim the strings. The order of the array does reflect the order of
     * the lines in the string.
     * @param in The string to split into lines
     * @param offset The starting position of the parsing.
     * @param numLines The number of non-blank lines found before offset
     * @return An array of the lines.
     */
    private static final String[] splitLines(String in, int offset, int numLines) 
    {
        String[] result;
        
        // Recursion base case: the array is sized with the count of non-blank lines seen so far,
        // and callers fill it in on the way back up.
        if (offset >= in.length()) {
            result = new String[numLines];
        } else {          
            char c;
            char lastChar = 0;
            boolean notFound;
            int length = 0;
            int len;
            int pos;

            // Scans up to the next '\n' or the end of the string. length counts the characters
            // before the newline, not the newline itself.
            for (notFound = true, pos = offset; notFound && pos < in.length(); ++pos) {
                c = in.charAt(pos);
                switch(c)
                {
                case '\n':
                    notFound = false;
                    break;
                default:
                    length++;
                    lastChar = c;
                    break;
                }       
            }

            // A trailing '\r' is dropped so that "\r\n" endings work. For "ab\r\n", length is 3
            // and len is 2.
            if (lastChar == '\r') {
                len = length - 1;
            } else {
                len = length;
            }

            if (len > 0) {
                numLines++;
            }
            
            // Skips past the line and its '\n'. Recursion depth grows with the number of lines in
            // the resource.
            result = splitLines(in, offset+length+1, numLines);
            if (len>0) {
                // numLines-1 is this line's index among the non-blank lines, so blank lines take
                // no index.
                result[numLines-1] = in.substring(offset, offset+len).intern();    
            }           
        } 
        return result;
    }

    private static StringCatalog load() {
        String charset = charsetName;
        String loc = localeOverride;
        if(loc == null) {
            // The default path becomes "/zc-en-US.txt". Any '_' in the locale is turned into '-'.
            loc = "en-US";
            loc = "/zc-" + loc + ".txt";
            loc = loc.replace('_', '-');
        }
        String stringData;

        try {
            stringData = readResource(loc, charset);
        } catch(IOException e) {
            // The cause is dropped, so the caller cannot tell a missing resource from a read
            // failure.
            throw new RuntimeException();
        }

        String[] messages = splitLines(stringData, 0, 0);
        return new StringCatalog(messages);
    }

    /**
     * Loads the un-formatted message with the given ID. Returns null
     * if the ID is not known. If the given ID has substitutions then an
     * ArrayIndexOutOfBoundsException is thrown since there is no way to
     * supply the necessary format arguments to this function.
     * @param id The id of the message to retrive
     * @return the un-formatted message with the given ID.
     */
    public final String getMessage(int id) {
        return formatMessage(id, null);
    }

    /**
     * Loads a given message by ID using the format arguments to determine
     * substitutions. Returns null if the ID is not known.
     * @param id the ID of the string to lookup
     * @param formatParameters The format arguments to use for substitutions
     * @return A given message by ID using the format arguments
     */
    public final String formatMessage(int id, Object[] formatParameters)
    {
        String result;

        // An out-of-range id gives null, and so does an empty slot.
        if ((id < 0) || (id >= messages.length)) {
            result = null;
        } else if (messages[id] == null) {
            result = null;
        } else {
            char c;         
            StringBuffer output = new StringBuffer();
            String input = messages[id];

            for (int i = 0; i < input.length(); ++i) {
                c = input.charAt(i);

                // A backslash copies the next character literally. A trailing backslash makes
                // charAt throw StringIndexOutOfBoundsException.
                if (c == '\\') {
                    // An escape sequence was encountered
                    output.append(input.charAt(++i));
                } else if (c == '%') {
                    StringBuffer numBuf = new StringBuffer();

                    // Collects the digits after '%'. i advances with them so the outer loop
                    // resumes after the number. For "%10x" the parameter index is 10.
                    for (int j=i+1; j<input.length(); ++j) {
                        c = input.charAt(j);

                        if (Character.isDigit(c)) {
                            numBuf.append(c);
                            i++;
                        } else {
                            break;
                        }
                    }

                    // A '%' with no digits after it parses "" and throws NumberFormatException.
                    int param = Integer.parseInt(numBuf.toString());

                    // getMessage passes null, so any message containing '%' throws here.
                    if (formatParameters == null) {
                        throw new ArrayIndexOutOfBoundsException();
                    }

                    // An index beyond the array throws ArrayIndexOutOfBoundsException. A null
                    // element is appended as "null".
                    output.append(
                        formatParameters[param]);
                } else {
                    output.append(c);
                }
            }

            result = output.toString();
        }

        return result;
    }

}
