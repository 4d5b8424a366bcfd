// Stand-in for MixinSquared's adjustable @Redirect annotation.
package com.bawnorton.mixinsquared.adjuster.tools;

import org.objectweb.asm.tree.AnnotationNode;

public class AdjustableRedirectNode extends AdjustableAnnotationNode {
    public AdjustableRedirectNode(AnnotationNode source) {
        super(source);
    }
}
