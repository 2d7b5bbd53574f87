// Stand-in of the Paper API for NorneNix: meta of a written book (title, author, pages).
package org.bukkit.inventory.meta;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/**
 * Nothing here reads the author back, unlike Paper's BookMeta, which also has author() as a
 * getter.
 */
public class BookMeta extends ItemMeta {
    private Component title;
    private Component author;
    private List<Component> pages = new ArrayList<>();

    public Component title() {
        return title;
    }

    public BookMeta title(Component title) {
        this.title = title;
        return this;
    }

    public boolean hasTitle() {
        return title != null;
    }

    public BookMeta author(Component author) {
        this.author = author;
        return this;
    }

    public void addPages(Component... newPages) {
        Collections.addAll(pages, newPages);
    }

    public List<Component> pages() {
        return Collections.unmodifiableList(new ArrayList<>(pages));
    }

    public int getPageCount() {
        return pages.size();
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public BookMeta clone() {
        BookMeta copy = (BookMeta) super.clone();
        copy.pages = new ArrayList<>(pages);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        if (!super.equals(other)) {
            return false;
        }
        BookMeta that = (BookMeta) other;
        return Objects.equals(title, that.title) && Objects.equals(author, that.author) && pages.equals(that.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }

    @Override
    public String toString() {
        String name = title == null ? "" : PlainTextComponentSerializer.plainText().serialize(title);
        return "BookMeta{title=" + name + " pages=" + pages.size() + "}";
    }
}
