package Helpers;

import java.util.List;

//Purpose: Notifies That Download History Has Been Loaded
public interface IOnHistoryLoadCompleted
{
    /**
     * Called once loading finishes, with the loaded history items.
     */
    void OnHistoryLoadComplete(List<App.HistoryItem> Items);
}
