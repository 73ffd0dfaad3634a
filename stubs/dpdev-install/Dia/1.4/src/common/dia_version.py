# DIA framework version, read by DPDev from the Dia folder.
DIA_VERSION = '1.4.14'
