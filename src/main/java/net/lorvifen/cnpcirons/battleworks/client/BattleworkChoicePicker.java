/*
 * Holds the state of a searchable picker over id/label choices, which may be grouped, and derives
 * the rows a screen shows from that state. Choices come either from a fixed list or from a
 * supplier that filtered re-reads at most every half second. filtered picks one of three views. In
 * hierarchy mode it lists groups at the top level and a group's members inside that group. With
 * the filter open it lists groups to tick. Otherwise it limits choices to the ticked groups. The
 * mutators reset query and scroll so each view change starts at the top, and the last result is
 * cached until any input it depends on changes.
 */
package net.lorvifen.cnpcirons.battleworks.client;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Stream;

final class BattleworkChoicePicker {
    final String title;
    List<Choice> choices;
    private final Supplier<List<Choice>> source;
    private long refreshedAt;
    /**
     * cachedSource is compared with choices by identity, so assigning a new list invalidates the
     * cache.
     */
    private List<Choice> cachedSource, cachedResults;
    private String cachedQuery = "", cachedParent = "";

    record Choice( String id, String label, String group, String description ) {
        Choice( String id, String label ) {
            this( id, label, "", "" );
        }

        Choice( String id, String label, String group ) {
            this( id, label, group, "" );
        }
    }

    private Set<String> cachedGroups = Set.of();
    private Function<String, String> cachedGroupName;
    private boolean cachedHierarchy, cachedFilterOpen;
    Supplier<String> emptyHint;
    Supplier<String> context;
    Runnable reload;
    final Consumer<String> selected;
    boolean modFilter, hierarchy, showDescriptions = true;
    String parent = "", filterLabel = "", allGroupsLabel = "", applyGroupsLabel = "";
    /**
     * The cache compares this function by identity, so a change inside the same function object
     * does not refresh cached rows.
     */
    Function<String, String> groupName = value -> value;
    /**
     * Ticked groups; when the set is empty, no group restriction applies.
     */
    final Set<String> groups = new LinkedHashSet<>();
    boolean filterOpen;
    String savedQuery = "", query = "";
    int scroll;
    boolean draggingScrollbar;

    BattleworkChoicePicker( String title, List<Choice> choices, Consumer<String> selected ) {
        this.title = title;
        this.choices = List.copyOf( choices );
        this.source = null;
        this.selected = selected;
    }

    BattleworkChoicePicker( String title, Supplier<List<Choice>> source, Consumer<String> selected ) {
        this.title = title;
        this.source = source;
        this.selected = selected;
        refresh();
    }

    void refresh() {
        if ( source == null ) return;
        choices = List.copyOf( source.get() );
        // Clearing the cache key forces filtered to rebuild, even if the supplier returns the same
        // contents.
        cachedSource = null;
        refreshedAt = System.nanoTime();
    }

    List<Choice> filtered() {
        // 500_000_000 nanoseconds is half a second, so a live source is polled at most twice a
        // second while filtered is being called.
        if ( source != null && System.nanoTime() - refreshedAt > 500_000_000L ) refresh();
        String search = query.trim().toLowerCase( Locale.ROOT );
        if ( cachedSource == choices && search.equals( cachedQuery ) && parent.equals( cachedParent )
                && hierarchy == cachedHierarchy && filterOpen == cachedFilterOpen
                && groups.equals( cachedGroups ) && groupName == cachedGroupName ) return cachedResults;
        // Top-level group rows keep first-seen order and carry ">" as their description. Filter
        // rows are sorted by group id and have no description.
        Stream<Choice> rows = this.hierarchy ? ( this.parent.isBlank()
                ? this.choices.stream().map( Choice::group ).filter( group -> !group.isBlank() )
                .distinct().map( group -> new Choice( group, this.groupName.apply( group ), "", ">" ) )
                : this.choices.stream().filter( c -> this.parent.equals( c.group() ) ) )
                : this.filterOpen ? this.choices.stream().map( Choice::group ).filter( group -> !group.isBlank() )
                .distinct().sorted().map( group -> new Choice( group, this.groupName.apply( group ) ) )
                : this.choices.stream().filter( c -> this.groups.isEmpty() || this.groups.contains( c.group() ) );
        // Search is a case-insensitive substring match on id, label and description. Outside the
        // filter view it also matches the group's display name, so "fire" finds every choice in a
        // group shown as "Fire Spells".
        cachedResults = rows.filter( c -> search.isEmpty()
                || c.id().toLowerCase( Locale.ROOT ).contains( search )
                || c.label().toLowerCase( Locale.ROOT ).contains( search )
                || c.description().toLowerCase( Locale.ROOT ).contains( search )
                || !this.filterOpen && this.groupName.apply( c.group() ).toLowerCase( Locale.ROOT ).contains( search ) ).toList();
        cachedSource = this.choices; cachedQuery = search; cachedParent = this.parent;
        // A copy is stored so that later edits to groups are caught by the equals check.
        cachedGroups = Set.copyOf( this.groups ); cachedGroupName = this.groupName;
        cachedHierarchy = this.hierarchy; cachedFilterOpen = this.filterOpen;
        return cachedResults;
    }

    void toggleFilter() {
        // Opening the filter stashes the current search and clears it, and closing restores it, so
        // searching groups does not disturb the item search.
        if ( !this.filterOpen ) { this.savedQuery = this.query; this.query = ""; }
        else this.query = this.savedQuery;
        this.filterOpen = !this.filterOpen;
        this.scroll = 0;
    }

    boolean enterParent( String id ) {
        if ( !this.hierarchy || !this.parent.isBlank() ) return false;
        // Only a group that at least one choice belongs to can be entered.
        if ( this.choices.stream().noneMatch( c -> c.group().equals( id ) ) ) return false;
        this.parent = id;
        this.query = "";
        this.scroll = 0;
        return true;
    }

    boolean backToParents() {
        if ( !this.hierarchy || this.parent.isBlank() ) return false;
        this.parent = "";
        this.query = "";
        this.scroll = 0;
        return true;
    }

    boolean isChecked( String id ) {
        return this.groups.contains( id );
    }

    void toggle( String id ) {
        // Adds the group, or removes it if it was already ticked. Nothing happens while the filter
        // view is closed.
        if ( this.filterOpen && !this.groups.add( id ) ) this.groups.remove( id );
    }
}
