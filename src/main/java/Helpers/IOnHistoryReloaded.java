package Helpers;

//Purpose: Notifies That History Data Has Been Updated
public interface IOnHistoryReloaded
{
     /**
      * Carries no data; receivers must reload history themselves.
      */
     void OnHistoryDataUpdated();
}
