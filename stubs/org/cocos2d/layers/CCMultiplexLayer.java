// Plain stand-in for the cocos2d-android CCMultiplexLayer: holds several layers and shows the first.
package org.cocos2d.layers;

import java.util.ArrayList;
import java.util.List;

public class CCMultiplexLayer extends CCLayer {
    private final List<CCLayer> layers_ = new ArrayList<CCLayer>();

    private CCMultiplexLayer() {
    }

    public static CCMultiplexLayer node(CCLayer... layers) {
        CCMultiplexLayer m = new CCMultiplexLayer();
        if (layers != null)
            for (CCLayer l : layers)
                if (l != null)
                    m.layers_.add(l);
        if (!m.layers_.isEmpty())
            m.addChild(m.layers_.get(0));
        return m;
    }
}
