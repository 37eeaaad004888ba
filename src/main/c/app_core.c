/* Stands for the device's libapp_core.so, which SiteDialog loads; it declares no native method. */
int app_core;
