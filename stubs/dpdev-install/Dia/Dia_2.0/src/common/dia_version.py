# DIA framework version, read by DPDev from the Dia folder.
DIA_VERSION = '2.0.3'
