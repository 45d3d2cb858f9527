/*
 * Tests the raw SD reader and the molecule renderer. The reader must split records at $$$$, take
 * the first line as the record name, keep the molfile separate from the tag data, and drop a last
 * record that has no terminator. The renderer must produce a PNG of the requested size that
 * actually contains a drawing, both to a stream and to a file.
 */
package org.bitbucket.taltato.chemdb.io;

import static org.bitbucket.taltato.chemdb.TestDatabase.*;
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;

import org.junit.Test;

public class SdfAndImageTest {

    @Test
    public void rawSdfReaderSplitsRecordsWithTitlesAndTags() {
        // The "(1)" after the tag name must be ignored, and the two-line value must come back
        // joined with the platform line separator.
        String first = sdRecord("ethanol", "CCO", "> <NAME> (1)\nethyl\nalcohol\n\n> <MW>\n46.07\n\n");
        // A record that starts with a tag block instead of a title line still parses: its name is
        // empty and its NAME tag is still collected.
        String untitled = "> <NAME>\nno title\n\n" + molfile("C") + "$$$$\n";
        RawSdfReader reader = new RawSdfReader(new StringReader(first + untitled + molfile("CC") + "> <NAME>\nunfinished\n"));

        assertTrue(reader.hasNext());
        // A second hasNext() must not consume a record, so the following next() still returns the
        // first one.
        assertTrue(reader.hasNext());
        SdfRecord record = reader.next();
        assertEquals("ethanol", record.getMoleculeName());
        assertTrue(record.getMoleculeData().startsWith("ethanol"));
        assertTrue(record.getMoleculeData().contains("M  END"));
        // The tag values, such as 46.07, must not appear in the molecule data, which ends at the
        // molfile.
        assertFalse(record.getMoleculeData().contains("46.07"));
        assertEquals("ethyl" + System.lineSeparator() + "alcohol", record.getMoleculeProperties().get("NAME"));
        assertEquals("46.07", record.getMoleculeProperties().get("MW"));

        record = reader.next();
        assertEquals("", record.getMoleculeName());
        assertEquals("no title", record.getMoleculeProperties().get("NAME"));
        assertTrue(record.getMoleculeData().contains("V2000"));

        // a record that the input ends before its $$$$ is not complete and is not returned
        assertFalse(reader.hasNext());
        try {
            reader.next();
            fail("read past the end");
        } catch (NoSuchElementException expected) {
        }
    }

    @Test
    public void moleculeRendererDrawsPngOfTheAskedSize() throws Exception {
        // A width different from the height shows the two arguments are not swapped.
        MoleculeRenderer renderer = new MoleculeRenderer(320, 200);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        renderer.renderMolecule(smiles("Oc1ccccc1"), out);
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
        assertEquals(320, image.getWidth());
        assertEquals(200, image.getHeight());
        int drawn = 0;
        for (int x = 0; x < 320; x++) {
            // This counts pixels in the middle row, y = 100 of 200, that differ from the top-left
            // background pixel; any differing pixel means something was drawn.
            drawn += image.getRGB(x, 100) != image.getRGB(0, 0) ? 1 : 0;
        }
        assertTrue("nothing drawn", drawn > 0);

        File file = File.createTempFile("molecule", ".png");
        file.deleteOnExit();
        renderer.createImage(smiles("CCO"), file.getPath());
        // createImage writes to the given path, and reading the file back confirms the requested
        // height.
        assertEquals(200, ImageIO.read(file).getHeight());
    }
}
