SELECT year, month, day FROM holiday
