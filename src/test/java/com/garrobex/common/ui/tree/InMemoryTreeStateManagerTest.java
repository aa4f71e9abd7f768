package com.garrobex.common.ui.tree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Subtrees built apart (as the folder loader does) are grafted, moved and removed whole. */
@RunWith(RobolectricTestRunner.class)
public class InMemoryTreeStateManagerTest {

    @Test
    public void subtreesAreGraftedMovedAndRemovedWithTheirDescendants() {
        // A loader builds folders a > a1 > a11 and b apart from the shown tree.
        InMemoryTreeStateManager<String> loaded = new InMemoryTreeStateManager<>();
        TreeEditor<String> builder = new TreeEditor<>(loaded);
        builder.addChild(null, "a");
        builder.addChild("a", "a1");
        builder.addChild("a1", "a11");
        builder.insert("b", 0);

        InMemoryTreeStateManager<String> shown = new InMemoryTreeStateManager<>();
        TreeEditor<String> tree = new TreeEditor<>(shown);
        tree.insert("account", 0);
        shown.expandNode("account");
        TreeNodeWrapper<String> batch = loaded.getSubtree("account", null);
        batch.setCollapsed(true);
        tree.addSubtree(batch.getNodeId(), batch);
        assertEquals(List.of("account", "a", "b"), shown.getVisibleNodeIds());
        shown.expandNode("a");
        shown.expandNode("a1");
        assertEquals(List.of("account", "a", "a1", "a11", "b"), shown.getVisibleNodeIds());

        // Moving a1 after b keeps a11 under it.
        TreeNodeWrapper<String> moved = shown.getSubtree("a1", "a1");
        shown.removeNode("a1");
        shown.addSubtreeAfterSibling("account", moved, "b");
        assertEquals(List.of("account", "a", "b", "a1", "a11"), shown.getVisibleNodeIds());
        assertEquals(2, shown.getLevel("a11"));

        shown.removeNode("a1");
        assertFalse(shown.isInTree("a11"));
        assertEquals(3, shown.getNodeCount());
    }
}
