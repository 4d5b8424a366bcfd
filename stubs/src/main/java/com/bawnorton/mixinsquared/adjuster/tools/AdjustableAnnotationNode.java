// Stand-in for MixinSquared's adjustable injector annotation: a copy of the injector's annotation.
package com.bawnorton.mixinsquared.adjuster.tools;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;

public class AdjustableAnnotationNode extends AnnotationNode {
    public AdjustableAnnotationNode(AnnotationNode source) {
        super(Opcodes.ASM9, source.desc);
        source.accept(this);
    }
}
