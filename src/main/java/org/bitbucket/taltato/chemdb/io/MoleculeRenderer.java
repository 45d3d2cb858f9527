/*
 * Draws a molecule as a fixed-size PNG image, either to a stream or to a file. Both public methods
 * share setupImage, which generates 2D coordinates, shifts them to positive values and paints
 * bonds, atoms and scene onto a white canvas. CDK layout failures and image I/O failures both
 * surface as ChemDBException.
 */
package org.bitbucket.taltato.chemdb.io;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.bitbucket.taltato.chemdb.ChemDBException;
import org.openscience.cdk.Molecule;
import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.geometry.GeometryTools;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IMolecule;
import org.openscience.cdk.layout.StructureDiagramGenerator;
import org.openscience.cdk.renderer.AtomContainerRenderer;
import org.openscience.cdk.renderer.font.AWTFontManager;
import org.openscience.cdk.renderer.generators.BasicAtomGenerator;
import org.openscience.cdk.renderer.generators.BasicBondGenerator;
import org.openscience.cdk.renderer.generators.BasicSceneGenerator;
import org.openscience.cdk.renderer.generators.IGenerator;
import org.openscience.cdk.renderer.visitor.AWTDrawVisitor;

public class MoleculeRenderer {

    private int height;
    private int width;

    /**
     * Both sizes must be positive, because BufferedImage rejects a zero or negative width or
     * height when an image is set up.
     */
    public MoleculeRenderer(int width, int height) {
        this.height = height;
        this.width = width;
    }

    public void renderMolecule(IMolecule mol, OutputStream out) {

        Image image = setupImage(mol);

        try {
            // The cast holds because setupImage always creates a BufferedImage.
            ImageIO.write((RenderedImage) image, "PNG", out);
        } catch (IOException ioEx) {
            throw new ChemDBException(ioEx);
        }
    }

    public void createImage(IMolecule mol, String filePath) {

        Image image = setupImage(mol);
        // write image to png file
        try {
            ImageIO.write((RenderedImage) image, "PNG", new File(filePath));
        } catch (IOException ioEx) {
            throw new ChemDBException(ioEx);
        }

    }

    private Image setupImage(IMolecule mol) {

        Rectangle drawArea = new Rectangle(width, height);
        Image image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);

        // generate 2D coordinates for the structure diagram
        StructureDiagramGenerator sdg = new StructureDiagramGenerator();
        sdg.setMolecule(mol);

        try {
            sdg.generateCoordinates();
        } catch (CDKException ex) {
            throw new ChemDBException(ex);
        }

        // Rendering uses the molecule held by the generator after layout, wrapped as a Molecule.
        mol = new Molecule(sdg.getMolecule());
        // Shifts all coordinates so that none is negative, keeping the drawing in positive space
        // before the renderer fits it to the area.
        GeometryTools.translateAllPositive(mol);

        // setup renderer
        ArrayList<IGenerator<IAtomContainer>> generators = new ArrayList<IGenerator<IAtomContainer>>();
        generators.add(new BasicBondGenerator());
        generators.add(new BasicAtomGenerator());
        generators.add(new BasicSceneGenerator());
        AtomContainerRenderer renderer = new AtomContainerRenderer(generators, new AWTFontManager());
        // setup must run before paint so that the renderer has a scale and position for drawArea.
        renderer.setup(mol, drawArea);
        // configure graphics
        Graphics2D g2 = (Graphics2D) image.getGraphics();
        // A new TYPE_INT_RGB image starts black, so the whole area is filled white before
        // painting.
        g2.setColor(Color.WHITE);
        g2.fillRect(0, 0, width, height);
        // paint molecule
        renderer.paint(mol, new AWTDrawVisitor(g2), drawArea, true);
        
        return image;
    }
}
