package org.bitbucket.taltato.chemdb.io;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bitbucket.taltato.chemdb.ChemDBException;

/**
 * Splits an SD file into raw records at "$$$$" lines without parsing the structures.
 */
public class RawSdfReader {

    private BufferedReader bufferedReader;
    //Next SdfRecord to return to client
    private SdfRecord nextRecord;
    //whether nextRecord is up-to-date and ready to return to client
    private boolean isNextElementRead;
    /**
     * Once false, it stays false and the stream is not read again.
     */
    private boolean hasNext;

    public RawSdfReader(Reader reader) {
        this.bufferedReader = new BufferedReader(reader);
        isNextElementRead = false;
        hasNext = true;
    }

    /**
     * Check if there is another SdfRecord to read
     *
     * @return true if next call to next() will return an SdfRecord else false
     * @throws ChemDBException If an I/O error occurs while reading the
     * underlying reader.
     */
    public boolean hasNext() {

        try {
            //if a previous call to this method has returned 'false', there is no need to read the Sdf Stream again
            if (!hasNext) {
                return false;
            }

            // Reads ahead at most once, so repeated calls to hasNext() do not consume records.
            if (!isNextElementRead) {
                nextRecord = readNextRecord();
                isNextElementRead = true;
            }

            hasNext = nextRecord != null;

            return hasNext;
        } catch (IOException ioEx) {
            throw new ChemDBException(ioEx);
        }
    }

    /**
     * Get next SdfRecord from SDF file or stream.
     *
     * @return the SdfRecord next in line.
     * @throws NoSuchElementException if there are no more elements in the stream.
     * @throws ChemDBException if an I/O error occurs while reading the
     * underlying reader.
     */
    public SdfRecord next() {

        // This only sees an end that an earlier hasNext() call found; a first call reads ahead
        // through hasNext() below.
        if (!this.hasNext) {
            throw new NoSuchElementException("Reached end of File.");
        }
        // The read-ahead through hasNext() can find the end of input too.
        if (!isNextElementRead) {
            //called in order to set the isNextRead-flag
            if (!hasNext()) {
                throw new NoSuchElementException("Reached end of File.");
            }
        }
        isNextElementRead = false;
        return nextRecord;
    }

    /**
     * Reads the lines up to the next "$$$$" delimiter and splits them into
     * molecule data, molecule name and properties.
     *
     * @return the read SdfRecord or null if the end of the input was reached
     * before a complete record.
     * @throws IOException if an I/O error occurs.
     */
    private SdfRecord readNextRecord() throws IOException {

        ArrayList<String> recordLines = new ArrayList<String>();
        while (true) {
            String lineToAdd = bufferedReader.readLine();
            // Lines after the last "$$$$" are dropped: input ending without a delimiter yields no
            // record.
            if (lineToAdd == null) {
                return null;
            } else if (lineToAdd.equals("$$$$")) {
                break;
            } else {
                recordLines.add(lineToAdd);
            }
        }

        //read molecule properties
        boolean isFirstLine = true;
        StringBuilder molecule = new StringBuilder();
        SdfRecord sdfRecord = new SdfRecord();


        ListIterator<String> lineIterator = recordLines.listIterator();
        while (lineIterator.hasNext()) {
            String line = lineIterator.next();

            if (isFirstLine) {
                //this is title of molecule. Will be missing if mol file was 
                //edited and for example had hydrogens added afterwards

                if (line.startsWith(">")) {
                    //this is the case. We do have a property instead of molecule name
                    readSdfProperty(sdfRecord, lineIterator);
                } else { //this is molecule title line. Not empty necessarily
                    // A blank title line is still kept as part of the molfile, so the header lines
                    // are not shifted.
                    sdfRecord.setMoleculeName(line);
                    molecule.append(line);
                    // Uses the platform line separator, so the stored data differs between
                    // operating systems.
                    molecule.append(System.getProperty("line.separator"));
                }
                isFirstLine = false;

            } else {

                if (line.startsWith(">")) {
                    readSdfProperty(sdfRecord, lineIterator);
                } else {
                    molecule.append(line);
                    molecule.append(System.getProperty("line.separator"));
                }
            }
        }

        sdfRecord.setMoleculeData(molecule.toString());

        return sdfRecord;
    }

    private void readSdfProperty(SdfRecord sdfRecord, ListIterator<String> lineIterator) {

        // Steps back to fetch the header line just returned by next(), then moves forward again so
        // the cursor sits on the value lines.
        String line = lineIterator.previous(); //reset Iterator or next() will skip a line
        lineIterator.next(); //advance line, as to not to test the same line twice

        Pattern regex = Pattern.compile("(?<=\\<)(.*?)(?=\\>)");
        Matcher matcher = regex.matcher(line);
        // Takes the text between the first '<' and the next '>'. For example, "> <MW> (1)" gives
        // "MW". A header without a <name>, such as "> DT12", is named by the rest of its line.
        String propertyName = matcher.find() ? matcher.group() : line.substring(1).trim();

        String value = "";

        while (lineIterator.hasNext()) {

            line = lineIterator.next();
            // A blank line ends the value. A header line is stepped back over so the caller's loop
            // reads it as the next property.
            if (line.equals("")) {
                break;
            } else if (line.startsWith(">")) {
                //this is the next property
                lineIterator.previous();
                break;
            } else {
                //concat multiple lines to one string
                value += System.getProperty("line.separator") + line;
            }
        }
        //trim string (to e.g. remove line breaks at end of string)
        value = value.trim();
        // A repeated property name overwrites the earlier value.
        sdfRecord.addProperty(propertyName, value);
        return;
    }
}
