<html><body><h3>PC Controller</h3><p>Control your PC, share files with it and with other phones.</p></body></html>
