var templateVersion = '1.0.0';
