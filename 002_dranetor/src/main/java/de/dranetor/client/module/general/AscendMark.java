package de.dranetor.client.module.general;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Area;
import java.awt.geom.Path2D;

/** Das Ascend-Zeichen: doppelter Dachstrich, einheitlich 3,2 Einheiten stark,
 *  als Fläche berechnet, damit die Figur bei jeder Größe dieselbe ist. */
final class AscendMark {
    private AscendMark() {}

    /** Fertige Form, 32×32 Einheiten, Mitte der Dachspitze exakt bei x = 16. */
    static Shape create() {
        Area mark = new Area();
        BasicStroke stroke = new BasicStroke(3.2F, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
        for (int arrow = 0; arrow < 2; arrow++) {
            // The first chevron runs from y 7 to 14 and the second from 16 to 23. The 3.2 stroke
            // adds 1.6 on each side.
            float y = 7 + arrow * 9;
            Path2D path = new Path2D.Float();
            path.moveTo(4, y + 7);
            path.lineTo(16, y);
            path.lineTo(28, y + 7);
            // Joining the areas merges the round caps into one outline.
            mark.add(new Area(stroke.createStrokedShape(path)));
        }
        return mark;
    }
}
