package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Builds GLView trees from layout resources. Each tag names a GLView class, taken in this package
 * when the name has no dot, and built with its (Context, AttributeSet) constructor.
 */
public class LayoutInflater {
    private final Context mContext;

    private LayoutInflater(Context context) {
        mContext = context;
    }

    public static LayoutInflater from(Context context) {
        return new LayoutInflater(context);
    }

    /**
     * With a parent, the top view gets the parent's layout params from the layout's attributes,
     * and is added to it when attach is true; the parent is then returned, else the top view.
     */
    public GLView inflate(int layout, GLViewGroup parent, boolean attach) {
        XmlResourceParser parser = mContext.getResources().getLayout(layout);
        try {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            int type;
            while ((type = parser.next()) != XmlPullParser.START_TAG && type != XmlPullParser.END_DOCUMENT) {
            }
            if (type != XmlPullParser.START_TAG) {
                throw new InflateException(parser.getPositionDescription() + ": no start tag found");
            }
            GLView view = createView(parser.getName(), attrs);
            if (parent != null) {
                view.mLayoutParams = parent.generateLayoutParams(attrs);
            }
            inflateChildren(parser, view, attrs);
            if (parent != null && attach) {
                parent.addView(view, -1);
                return parent;
            }
            return view;
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    private void inflateChildren(XmlPullParser parser, GLView parent, AttributeSet attrs)
            throws XmlPullParserException, IOException {
        int depth = parser.getDepth();
        int type;
        while (((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth)
                && type != XmlPullParser.END_DOCUMENT) {
            if (type == XmlPullParser.START_TAG) {
                GLViewGroup group = (GLViewGroup) parent;
                GLView child = createView(parser.getName(), attrs);
                GLViewGroup.LayoutParams params = group.generateLayoutParams(attrs);
                inflateChildren(parser, child, attrs);
                group.addView(child, -1, params);
            }
        }
    }

    private GLView createView(String name, AttributeSet attrs) {
        String className = name.indexOf('.') < 0 ? "com.cmcm.gl.view." + name : name;
        try {
            return (GLView) Class.forName(className).getConstructor(Context.class, AttributeSet.class)
                    .newInstance(mContext, attrs);
        } catch (ReflectiveOperationException e) {
            throw new InflateException("Error inflating class " + name, e);
        }
    }
}
